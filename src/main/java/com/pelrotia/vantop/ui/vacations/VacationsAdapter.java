/*
 * Shows the user's vacation balances in a pull-to-refresh list loaded from the server. The
 * constructor makes the adapter both the list's adapter and its refresh listener, so a pull calls
 * load, which replaces dataSource with the fetched list. Tapping a row's balance figure opens the
 * apply screen for that vacation. initRefresh and refresh start a load from code, and refresh
 * first cancels any running task.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.ListEntity;
import com.pelrotia.vantop.models.Vacation;

import java.util.List;

public class VacationsAdapter extends DataAdapter<Vacation> implements PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener {
	Activity activity;
	PullToRefreshListView listView;
	Controller controller;
	NetEntityAsyncTask task;

	public VacationsAdapter(PullToRefreshListView listView, Controller controller) {
		// The list's context must be an Activity, or this cast fails.
		this.activity = (Activity)listView.getContext();
		this.controller = controller;
		this.listView = listView;
		listView.setAdapter(this);
		listView.setOnRefreshListener(this);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.vacations_item, null);
			assert convertView != null;
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Vacation vacation = dataSource.get(position);

		viewHolder.typeView.setText(vacation.desc);

		// With date D, balance 5 and unit days, the HTML becomes the end_to text, " D ", the
		// balance text, then "<font color='#5f5d5d'>5days</font>", showing the figure greyed with
		// no space before the unit.
		String time = getString(R.string.end_to) + " ";
		time += vacation.date;
		time += " " + getString(R.string.balance) + " ";
		String unit = vacation.unit;
		time += "<font color='#5f5d5d'>";
		time += vacation.balance + unit;
		time += "</font>";

		viewHolder.timeView.setText(Html.fromHtml(time));
		viewHolder.durationView.setText(vacation.balance);
		// The tag carries the vacation to onClick; it is set on every bind because row views are
		// recycled.
		viewHolder.durationView.setTag(vacation);
		viewHolder.durationView.setOnClickListener(this);
		viewHolder.unitView.setText(unit);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// A click that passes the 1000 ms fast-click check opens the apply screen for the vacation
		// stored in the view's tag.
		if (!controller.isFastDoubleClick(1000)) {
			Vacation vacation = (Vacation) view.getTag();
			controller.pushFragment(ApplyFragment.create(vacation));
		}
	}

	String getString(int id) {
		return activity.getResources().getString(id);
	}

	public class ViewHolder {
		TextView typeView;
		TextView timeView;
		TextView durationView;
		TextView unitView;

		public ViewHolder(View convertView) {
			typeView = (TextView) convertView.findViewById(R.id.typeView);
			timeView = (TextView) convertView.findViewById(R.id.timeView);
			durationView = (TextView) convertView.findViewById(R.id.durationView);
			unitView = (TextView) convertView.findViewById(R.id.unitView);
		}
	}

	void load() {
		task = new NetEntityAsyncTask<ListEntity<Vacation>>(activity) {
			@Override
			protected void success(ListEntity<Vacation> vacationList) throws Exception {
				listView.onRefreshComplete();
				List<Vacation> vacations = vacationList.datas;
				// The whole list is replaced on each load; a null datas leaves it empty.
				dataSource.clear();
				if (vacations != null) {
					dataSource.addAll(vacations);
				}
				notifyDataSetChanged();
			}

			@Override
			protected ListEntity<Vacation> doInBackground() throws Exception {
				return net().vacations();
			}

			@Override
			protected void showProgress() {
			}

			@Override
			protected void onFinally() throws RuntimeException {
				listView.onRefreshComplete();
				super.onFinally();
			}
		};
		task.execute();
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		load();
	}

	void initRefresh() {
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Shows the refresh header and loads the data (setRefreshing calls no listener).
				listView.setRefreshing(true);
				load();
			}
		}, 100);
	}

	/**
	 * Cancels any running load before starting a new one, so an older response does not arrive
	 * after this one starts.
	 */
	void refresh() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		listView.setRefreshing();
		load();
	}
}
