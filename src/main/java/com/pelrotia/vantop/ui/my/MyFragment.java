/*
 * Builds the self-help screen's grid of entry items from a list of module keys. The key list first
 * comes from the "#"-joined "serverList" string in the "config" preferences. getServerData can
 * later replace it with a list fetched in the background, which passes through parseList into
 * updateView. updateView keeps a fixed display order and moves the matching item views out of the
 * my_fg template into the vt_new FlowLayout. It shows the approval badge when the vacation entry
 * is present, and the event handler, which shares serverList, refreshes that badge only while the
 * entry is listed.
 */
package com.pelrotia.vantop.ui.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.manages.OnApplyedNumEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import roboguice.event.Observes;
import roboguice.fragment.RoboFragment;

public class MyFragment extends RoboFragment {

	/**
	 * Module keys last used to build the grid; null until onActivityCreated runs, and read by
	 * handleEvent.
	 */
	private ArrayList<String> serverList;
	View view;
	/**
	 * Template holding the entry items; updateView moves its items into vt_new and inflates a new
	 * one once it has been emptied.
	 */
	View view_fg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my, container, false);
		view_fg = inflater.inflate(R.layout.my_fg, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		view.findViewById(R.id.actionbar_left).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.actionbar_title)).setText(R.string.self_help);

		// With no saved value, splitting the empty string yields one empty key, so the list is
		// never empty and simply matches no entry.
		String keys = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverList", "");
		serverList = new ArrayList<String>();
		for (String key: keys.split("#")) {
			serverList.add(key);
		}
		updateView(view, serverList);
	}

	private void reloadApplyedNum() {
		int num = getActivity().getSharedPreferences("approval", Context.MODE_PRIVATE).getInt("applyedNum", 0);
		setApplyedNum(num);
	}

	private void setApplyedNum(int num) {
		TextView applyedNumView = (TextView) view.findViewById(R.id.applyedNum);
		// Zero or negative hides the badge; counts from 1 to 99 show as digits, so 7 shows "7",
		// while 100 or more, say 150, shows "N".
		if (num > 0) {
			applyedNumView.setVisibility(View.VISIBLE);
			applyedNumView.setText("" + (num < 100 ? num : "N"));
		} else {
			applyedNumView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true as soon as any network reported by the ConnectivityManager is CONNECTED; a
	 * missing manager, a null array or no connected network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * RoboGuice delivers OnApplyedNumEvent here; the badge is reloaded only while the vacation
	 * entry is listed, since updateView shows that entry only then.
	 */
	void handleEvent(@Observes OnApplyedNumEvent event) {
		if (serverList != null && serverList.contains("MyVacation")) {
			reloadApplyedNum();
		}
	}

	public void getServerData() {
		new NetMapAsyncTask<Map>(getActivity()) {
			@Override
			protected Map doInBackground() throws Exception {
				// Runs off the UI thread; the result is wrapped under "moduleControl" so success
				// can read it back as the list of keys.
				List list = net().moduleControl();
				Map map = new HashMap();
				map.put("moduleControl", list);
				return map;
			}

			@Override
			protected void success(Map map) throws Exception {
				ArrayList<String> list = (ArrayList<String>) map.get("moduleControl");
				parseList(list);
			}

			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				afterAnim = false;
			}
		}.execute();
	}

	public void parseList(ArrayList<String> list)
			throws JSONException {
		final SharedPreferences sp =
				getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
		// commit writes the flag synchronously before the view is rebuilt; the fetched list itself
		// is kept only in memory, not saved back to "serverList".
		sp.edit().putBoolean("request_status_My", true).commit();
		serverList = list;
		updateView(view, list);
	}

	public void updateView(View view, ArrayList<String> list) {
		// Keys are checked in a fixed order, so the grid ignores the input order: a list of MyHelp
		// then MyNotice shows the notice entry first; unknown keys add nothing, and a repeated key
		// still adds its entry once.
		ArrayList<String> showList = new ArrayList<String>();
		if (list != null && list.size() != 0) {
			if (list.contains("MyNotice")) {
				showList.add("MyNotice");
			}
			if (list.contains("MySalary")) {
				showList.add("MySalary");
			}
			if (list.contains("MyGroups")) {
				showList.add("MyGroups");
			}
			if (list.contains("MyVacation")) {
				showList.add("MyVacation");
			}
			if (list.contains("MyPunch")) {
				showList.add("MyPunch");
			}

			if (list.contains("MyOvertime")) {
				showList.add("MyOvertime");
			}
			if (list.contains("MySigncard")) {
				showList.add("MySigncard");
			}
			if (list.contains("MyClockIn")) {
				showList.add("MyClockIn");
			}

			if (list.contains("MyShare")) {
				showList.add("MyShare");
			}

			if (list.contains("MyHelp")) {
				showList.add("MyHelp");
			}

			if (list.contains("MyQuestionnaire")) {
				showList.add("MyQuestionnaire");
			}
		}
		FlowLayout vt_new = ((FlowLayout) view.findViewById(R.id.vt_new));
		// A call before moved the items out of the template: those shown leave vt_new, and the
		// items come from a fresh template.
		if (((ViewGroup) view_fg).getChildCount() == 0) {
			vt_new.removeAllViews();
			view_fg = getLayoutInflater(null).inflate(R.layout.my_fg, null);
		}

		// Entry items come from the my_fg template and are moved into vt_new
		RelativeLayout rl_my_salary =(RelativeLayout) view_fg.findViewById(R.id.rl_my_salary);
		RelativeLayout rl_my_groups =(RelativeLayout)view_fg.findViewById(R.id.rl_my_groups);
		RelativeLayout rl_my_vacation =(RelativeLayout)view_fg.findViewById(R.id.rl_my_vacation);
		RelativeLayout rl_my_Punch =(RelativeLayout)view_fg.findViewById(R.id.rl_my_Punch);
		RelativeLayout rl_announcement =(RelativeLayout)view_fg.findViewById(R.id.rl_announcement);
		RelativeLayout rl_overtime =(RelativeLayout)view_fg.findViewById(R.id.rl_overtime);
		RelativeLayout rl_sign_card =(RelativeLayout) view_fg.findViewById(R.id.rl_sign_card);
		RelativeLayout rl_clockIn =(RelativeLayout)view_fg.findViewById(R.id.rl_clockIn);
		RelativeLayout rl_share =(RelativeLayout)view_fg.findViewById(R.id.rl_share);
		RelativeLayout rl_help =(RelativeLayout)view_fg.findViewById(R.id.rl_help);
		RelativeLayout rl_questionnaire =(RelativeLayout)view_fg.findViewById(R.id.rl_questionnaire);

		// The parent of the salary item is cleared, detaching every item in it so each can be
		// added to vt_new, which would refuse a view that still has a parent.
		ViewGroup vp =(ViewGroup)rl_my_salary.getParent();
		vp.removeAllViews();
		for(String item:showList){

				if("MySalary".equals(item)){

					vt_new.addView(rl_my_salary);
				}
				if("MyGroups".equals(item)){

					vt_new.addView(rl_my_groups);
				}
				if("MyVacation".equals(item)){

					vt_new.addView(rl_my_vacation);
				}
				if("MyPunch".equals(item)){

					vt_new.addView(rl_my_Punch);
				}
				if("MyNotice".equals(item)){

					vt_new.addView(rl_announcement);
				}
				if("MyOvertime".equals(item)){

					vt_new.addView(rl_overtime);
				}
				if("MySigncard".equals(item)){

					vt_new.addView(rl_sign_card);
				}
				if("MyClockIn".equals(item)){

					vt_new.addView(rl_clockIn);
				}
				if("MyShare".equals(item)){

					vt_new.addView(rl_share);
				}
				if("MyHelp".equals(item)){

					vt_new.addView(rl_help);
				}
				if("MyQuestionnaire".equals(item)){

					vt_new.addView(rl_questionnaire);
				}
		}
		// The badge is looked up from the fragment's own view, so it is refreshed only after the
		// entries have been added there.
		if (showList.contains("MyVacation")) {
			reloadApplyedNum();
		}
	}
}
