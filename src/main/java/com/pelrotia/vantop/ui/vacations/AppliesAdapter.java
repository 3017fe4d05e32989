/*
 * List adapter for leave applications that also serves as the pull-to-refresh listener of the list
 * it is given, so creating it wires up that list. Pages come from net().applies(lastId, code): an
 * empty lastId fetches the first page and replaces the rows, while pull-up sends the task_id of
 * the last row and appends. The response's hasMore flag turns pull-up on or off. refresh cancels
 * any running load before starting over. Each row shows the date range, the type with its amount
 * and unit, and a status label. Rows that change an earlier application get a prefix, red text and
 * an indent.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;

import java.util.List;
import java.util.Map;

import roboguice.util.Strings;

public class AppliesAdapter extends DataAdapter<Map<String, String>> implements PullToRefreshBase.OnRefreshListener2<ListView> {

	Activity activity;
	PullToRefreshListView listView;
	Controller controller;

	/**
	 * The list's context must be an Activity, because it is cast here and later used for inflation
	 * and resources.
	 */
	public AppliesAdapter(PullToRefreshListView listView, Controller controller) {
		activity=(Activity)listView.getContext();
		this.controller = controller;

		(this.listView = listView).setAdapter(this);
		listView.setOnRefreshListener(this);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// New rows are inflated once and keep their ViewHolder in the tag; recycled rows reuse it.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.applies_item, null);
			assert convertView != null;
			convertView.setTag(viewHolder = new ViewHolder(convertView));
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Map<String, String> applyData = dataSource.get(position);
		String time = "";
		String fromTaskId = applyData.get("from_task_id");
		// Example: from_task_id "57" gets the changes_to prefix, red time text and an 18-unit left
		// indent, while "0" or empty resets colour and margins. Both branches set margins because
		// a recycled row may still carry the other state.
		if (Strings.notEmpty(fromTaskId) && !"0".equals(fromTaskId)) {
			time = getString(R.string.changes_to) + " ";
			viewHolder.timeView.setTextColor(Color.parseColor("#d83c1c"));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.timeView.getLayoutParams();
			layoutParams.setMargins(controller.getPixels(18),0,0,0);
			RelativeLayout.LayoutParams typeLayoutParams = (RelativeLayout.LayoutParams) viewHolder.typeView.getLayoutParams();
			typeLayoutParams.setMargins(controller.getPixels(18),0,0,0);
		}else {
			viewHolder.timeView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.timeView.getLayoutParams();
			layoutParams.setMargins(0,0,0,0);
			RelativeLayout.LayoutParams typeLayoutParams = (RelativeLayout.LayoutParams) viewHolder.typeView.getLayoutParams();
			typeLayoutParams.setMargins(0,0,0,0);
		}

		// Values are joined by plain concatenation, so a missing key shows up as the text null.
		time += applyData.get("from") + " " + getString(R.string.to) + " " +applyData.get("to");
		String desc = applyData.get("desc") + " " + applyData.get("num") + applyData.get("unit");
		String status = applyData.get("status");

		viewHolder.timeView.setText(time);
		viewHolder.typeView.setText(desc);
		viewHolder.statusView.setText(getStatusResId(status));
		return convertView;
	}

	/**
	 * Maps "0" to pending, "1" to agree and "2" to refuse; any other value, including null, falls
	 * back to pending.
	 */
	public static int getStatusResId(String status) {
		int result = R.string.pending_approval;
		if ("0".equals(status)) {
			result = R.string.pending_approval;
		} else if ("2".equals(status)) {
			result = R.string.refuse;
		}  else if ("1".equals(status)) {
			result = R.string.agree;
		}
		return result;
	}
	/**
	 * Uses the same mapping for the status of a single approver's decision.
	 */
	public static int getApproveStatusResId(String status) {
		int result = R.string.pending_approval;
		if ("0".equals(status)) {
			result = R.string.pending_approval;
		} else if ("2".equals(status)) {
			result = R.string.refuse;
		}  else if ("1".equals(status)) {
			result = R.string.agree;
		}
		return result;
	}
	String getString(int resId) {
		return activity.getResources().getString(resId);
	}

	/**
	 * Paging cursor: empty means first page, otherwise it holds the task_id of the last loaded
	 * row.
	 */
	String lastId;
	/**
	 * Passed unchanged as the second argument of every applies request; it starts empty.
	 */
	String code = "";

	/**
	 * Most recently started load, kept so refresh can cancel it.
	 */
	NetMapAsyncTask task;

	void load() {
		(task = new NetMapAsyncTask<Map<String, Object>>(activity) {
			@Override protected void success(Map map) throws Exception {
				listView.onRefreshComplete();

				List<Map<String, String>> applies = (List<Map<String, String>>) map.get("data");
				if (applies != null) {
					// Whenever data is present, the response must also carry a Boolean hasMore,
					// because it is unboxed directly.
					boolean hasMore = (boolean) map.get("hasMore");
					listView.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);

					// A first-page load replaces the rows; a cursor load appends after them.
					if (Strings.isEmpty(lastId))
						dataSource.clear();
					dataSource.addAll(applies);
					notifyDataSetChanged();
				}
			}

			@Override protected Map doInBackground() throws Exception {
				return net().applies(lastId, code);
			}

			// Left empty so the base task shows no progress indicator; the list's refresh header
			// is the only one.
			@Override protected void showProgress() {
			}

			@Override protected void onFinally() throws RuntimeException {
				listView.onRefreshComplete();
				super.onFinally();
			}
		}).execute();
	}

	@Override public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		lastId = "";
		load();
	}

	@Override public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		if (dataSource.size() > 0) {
			// Example: if the last row has task_id "88", the next request is applies("88", code).
			lastId = dataSource.get(dataSource.size()-1).get("task_id");
			load();
		}
	}

	/**
	 * Cancels any load in flight so its result cannot mix into the new list, then loads the
	 * first page under the refresh header.
	 */
	void refresh() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		// Pull-up is switched off until the reload's hasMore turns it back on.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setRefreshing(true);
		onPullDownToRefresh(listView);
	}

	/**
	 * Holds the three text views of a row so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView timeView;
		TextView typeView;
		TextView statusView;

		public ViewHolder(View v) {
			timeView = (TextView) v.findViewById(R.id.timeView);
			typeView = (TextView) v.findViewById(R.id.typeView);
			statusView = (TextView) v.findViewById(R.id.statusView);
		}
	}
}
