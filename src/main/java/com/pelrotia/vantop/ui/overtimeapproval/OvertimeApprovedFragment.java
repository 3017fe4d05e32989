/*
 * Shows overtime approval requests fetched with status "1" in a pull-to-refresh list that loads
 * page by page. Lazy loading, pull-down refresh and searchRequest all reset the page cursor nextId
 * to "1" and call loadData, while pull-up sends the cursor the server last returned. loadData runs
 * a NetMapAsyncTask that replaces the list on the first page and appends on later pages. It
 * toggles the empty-state panel and allows pull-up only while the server keeps returning a next
 * cursor. Tapping a row opens the detail fragment for that row's taskId and staffNo.
 */
package com.pelrotia.vantop.ui.overtimeapproval;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.OvertimeApprovalAdapter;
import com.pelrotia.vantop.base.LazyLoadFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class OvertimeApprovedFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Sent as the status argument of every request made from this fragment.
     */
    private static final String STATUS = "1";
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private OvertimeApprovalAdapter adapter;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;
    public String keyword = "";

    private String startDate = "";
    private String endDate = "";
    /**
     * Page cursor sent with each request; "1" means first page, the only case where success clears
     * the list before adding rows.
     */
    private String nextId = "1";
    /**
     * Cursor from the latest response; pull-up copies it into nextId to fetch the following page.
     */
    public String returnId = "";
    private String type = "";

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_overtime_approval;
    }

    @Override
    protected void initView(View parent) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void lazyLoad() {
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        type = "";
        loadData();
    }

    /**
     * With start true this sets startDate to the first day of the current month, otherwise endDate
     * to the last, both as yyyy-MM-dd; e.g. in February 2023 getActualMaximum gives 28, so endDate
     * becomes 2023-02-28.
     */
    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = simpleDateFormat.format(calendar.getTime());
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = simpleDateFormat.format(calendar.getTime());
        }
    }

    @Override
    protected void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new OvertimeApprovalAdapter(getActivity(), controller);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The row id, not pos, is used as the index into dataSource, and negative ids are
                // skipped.
                if (id > -1) {
                    Map<String, String> map = adapter.dataSource.get((int) id);
                    controller.pushFragment(OvertimeApprovalDetailFragment.create(map.get("taskId"), map.get("staffNo"), null));
                }
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void searchRequest(String keyword, String startTime, String endTime, String type) {
        this.startDate = startTime;
        this.endDate = endTime;
        this.keyword = keyword;
        // A new search restarts at page "1", so its results replace the current list instead of
        // being appended.
        nextId = "1";
        this.type = type;
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Unlike searchRequest, pull-down drops every filter and reloads the first page.
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        type = "";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Paging forward only happens once some rows are loaded.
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
                List<Map<String, String>> overtimeApprovals = (List<Map<String, String>>) map.get("data");
                returnId = (String) map.get("nextId");
                // An empty or null nextId means no further page, so pull-up is disabled; any other
                // value enables both directions.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                // If the response has no "data", the list and the empty panel are left as they
                // were.
                if (overtimeApprovals != null) {
                    if("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(overtimeApprovals);
                    adapter.notifyDataSetChanged();
                    if (adapter.dataSource.size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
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
                // A date equal to "无" is sent as an empty string; this also overwrites the stored
                // field.
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().overtimeApprovals(startDate, endDate, nextId, keyword, STATUS, type);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // The refresh indicator is stopped here as well, so it also stops on paths where
                // success does not run.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }
}
