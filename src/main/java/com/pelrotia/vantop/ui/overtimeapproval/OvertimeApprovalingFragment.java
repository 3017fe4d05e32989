/*
 * Lists pending overtime approvals page by page in a pull-to-refresh list, and every request is
 * made with status "0". nextId is the page cursor a request sends, and returnId is the cursor the
 * last response gave. A request with nextId "1" replaces the rows; any other appends to them.
 * Pull-down and initData clear the filters and start over, searchRequest sets the filters and
 * starts over, and pull-up continues from returnId. Tapping a row opens its detail with this
 * fragment as listener, so an approval there removes the row here.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class OvertimeApprovalingFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,OvertimeApprovalsListener {
    @InjectView(R.id.listView)
    PullToRefreshListView listView;

    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;

    @InjectView(R.id.data_mark)
    TextView dataMark;

    private OvertimeApprovalAdapter adapter;
    /**
     * Sent as the status filter on every list request; the detail screen treats "0" as still
     * pending.
     */
    private static final String STATUS = "0";
    public String keyword = "";
    private String startDate = "";
    private String endDate = "";
    /**
     * The value "1" marks the first page and makes success clear the old rows.
     */
    private String nextId = "1";
    /**
     * Becomes empty when the server gives no further page.
     */
    public String returnId = "";
    private String type = "";

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_overtime_approval;
    }

    @Override
    protected void initView(View view) {
    }

    @Override
    protected void initData() {
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        type="";
        loadData();
    }

    /**
     * Sets startDate to the first day of the current month or endDate to its last day, formatted
     * yyyy-MM-dd; in a 30-day month the end date is day 30.
     */
    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = sDateFormat.format(calendar.getTime());
        } else {
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = sDateFormat.format(calendar.getTime());
        }

    }

    @Override
    protected void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new OvertimeApprovalAdapter(getActivity(), controller);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(id<-1)
                    return;
                Map<String, String> map = adapter.dataSource.get((int) id);
                // The row's taskId and staffNo identify the request, and passing this fragment as
                // listener lets onApproval remove the row later.
                controller.pushFragment(OvertimeApprovalDetailFragment.create(map.get("taskId"), map.get("staffNo"), OvertimeApprovalingFragment.this));
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void searchRequest(String keyword, String startTime, String endTime, String type) {
        startDate = startTime;
        endDate = endTime;
        this.keyword = keyword;
        this.type = type;
        // Resetting nextId to "1" makes the filtered result replace the current rows.
        nextId = "1";
        loadData();

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        type="";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With no rows there is no page to continue from, so nothing is requested.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map<String, Object> stringObjectMap) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, String>> list = (List<Map<String, String>>) stringObjectMap.get("data");
                returnId = (String) stringObjectMap.get("nextId");
                // An empty next cursor leaves only pull-down enabled, so pull-up cannot ask past
                // the last page.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                // A response without a data list leaves the rows and the empty-state view
                // untouched.
                if (list != null) {
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(list);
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
            protected Map<String, Object> doInBackground() throws Exception {
                // A date equal to this literal is sent as empty; the field itself is cleared too,
                // so later requests also send it empty.
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().overtimeApprovals(startDate, endDate, nextId, keyword, OvertimeApprovalingFragment.STATUS, type);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

    @Override
    public void onApproval(String taskId, String staffNo) {
        Iterator<Map<String, String>> iter = adapter.dataSource.iterator();
        while (iter.hasNext()) {
            Map<String, String> obj = iter.next();
            if (obj.get("taskId").equals(taskId) && obj.get("staffNo").equals(staffNo)) {
                iter.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
