/*
 * Shows a paged, pull-to-refresh list of tasks fetched with net().taskList and opens a detail or
 * list screen when a row is tapped. The request is built from the shared fields startDate,
 * endDate, keyword and nextId; searchRequest, initData and pull-down set them and restart at page
 * "1", while pull-up copies the server cursor returnId into nextId. Each load runs loadData, whose
 * success callback either replaces the adapter rows (page "1") or appends to them. It also toggles
 * pull-up paging and the empty-state view.
 */
package com.pelrotia.vantop.ui.task;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.TaskAdapter;
import com.pelrotia.vantop.base.LazyLoadFragment;
import com.pelrotia.vantop.ui.approvals.ApprovalDetailsFragment;
import com.pelrotia.vantop.ui.overtime.OvertimeListFragment;
import com.pelrotia.vantop.ui.overtimeapproval.OvertimeApprovalDetailFragment;
import com.pelrotia.vantop.ui.signcard.SigncardListFragment;
import com.pelrotia.vantop.ui.signcardapproval.SigncardApprovalsFragment;
import com.pelrotia.vantop.ui.vacations.ApplyDetailsFragment;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class TaskListFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2<ListView>{

	@InjectView(R.id.listView)
	PullToRefreshListView listView;
	@InjectView(R.id.not_data_rl)
	RelativeLayout notDateRl;
	public String keyword = "";
	private String startDate = "";
	private String endDate = "";
	/**
	 * Page cursor sent to the server; the value "1" marks the first page, and success clears the
	 * list only in that case.
	 */
	private String nextId = "1";
	private TaskAdapter adapter;
	@Override
	protected int initLayoutId() {
		return R.layout.fragment_tasklist;
	}

	@Override
	protected void initView(View view) {

	}

	/**
	 * Resets every filter and the cursor, then loads the first page.
	 */
	@Override
	protected void initData() {
		startDate = "";
		endDate = "";
		nextId = "1";
		keyword = "";
		loadData();
	}

	@Override
	protected void initEvent() {
		listView.setOnRefreshListener(this);
		adapter = new TaskAdapter(getActivity(), controller, "TaskListFragment");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Rows whose id is -1 are ignored; otherwise the id is used directly as the index
				// into adapter.dataSource.
				if (id > -1){
					Map<String, String> data = adapter.dataSource.get((int)id);
					String linkType = data.get("linkType");
					String linkClass = data.get("linkClass");
					String linkId = data.get("linkId");
					// Routing depends on both linkType and linkClass; for MY only LV passes
					// linkId, for MG both OT and LV also pass linkStaffNo, and any other
					// combination pushes nothing.
					if ("MY".equals(linkType)){
						if ("CR".equals(linkClass)){
							controller.pushFragment(new SigncardListFragment());
						}else if ("OT".equals(linkClass)){
							controller.pushFragment(new OvertimeListFragment());
						}else if ("LV".equals(linkClass)){
							controller.pushFragment(ApplyDetailsFragment.create(linkId));
						}
					}else if ("MG".equals(linkType)){
						if ("CR".equals(linkClass)){
							controller.pushFragment(new SigncardApprovalsFragment());
						}else if ("OT".equals(linkClass)){
							controller.pushFragment(OvertimeApprovalDetailFragment.create(linkId,data.get("linkStaffNo"),null));
						}else if ("LV".equals(linkClass)){
							controller.pushFragment(ApprovalDetailsFragment.create(linkId,data.get("linkStaffNo"),null));
						}

					}
				}
			}
		});
	}
	/**
	 * Cursor returned as nextId by the last successful response; pull-up copies it into nextId to
	 * request the following page.
	 */
	public String returnId = "";
	@Override
	protected boolean onBackPressed() {
		return false;
	}

	/**
	 * A new search replaces the filters and restarts at the first page, so its results replace the
	 * current rows.
	 */
	@Override
	public void searchRequest(String keyword, String startTime, String endTime) {
		startDate = startTime;
		endDate = endTime;
		nextId = "1";
		this.keyword = keyword;
		loadData();
	}

	/**
	 * Pull-down clears any search filters as well, so it always reloads the unfiltered first page.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		startDate = "";
		endDate = "";
		nextId = "1";
		keyword = "";
		loadData();

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Only pages when rows are already shown, so there is a previous response whose returnId
		// can serve as the cursor.
		if (adapter.dataSource.size() > 0) {
			nextId = returnId;
			loadData();
		}
	}
	private void loadData() {

		new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

			@Override
			protected void success(Map map) throws Exception {
				listView.onRefreshComplete();
				List<Map<String, String>> datas = (List<Map<String, String>>) map.get("data");
				returnId = (String) map.get("nextId");
				// An empty nextId in the response means no further pages, so only pull-down stays
				// enabled; otherwise both directions work.
				listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
				if (datas != null) {
					// Example: after a search nextId is "1" and the rows are replaced; after a
					// pull-up with returnId "20" the new rows are appended.
					if("1".equals(nextId)) {
						adapter.dataSource.clear();
					}
					adapter.dataSource.addAll(datas);
					adapter.notifyDataSetChanged();
					// The empty-state view only changes when the response carries a data list; a
					// missing list leaves both the rows and this view as they were.
					if (adapter.dataSource.size() == 0){
						notDateRl.setVisibility(View.VISIBLE);
					}else {
						notDateRl.setVisibility(View.GONE);
					}
				}
			}

			@Override
			protected void showProgress() {
				super.showProgress();
			}

			@Override
			protected Map doInBackground() throws Exception {
				// The value 无 is treated as no date; it is written back to the field, so later
				// page requests also send an empty date.
				if ("无".equals(startDate)){
					startDate = "";
				}
				if ("无".equals(endDate)){
					endDate = "";
				}
				// STATUS is fixed at "0" for every request.
				return net().taskList(startDate, endDate, nextId, keyword, STATUS);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// Stops the refresh indicator here as well, so it is reset however the task ends
				// and not only in success.
				listView.onRefreshComplete();
				super.onFinally();
			}

		}.execute();
	}
	private static final String STATUS = "0";
}
