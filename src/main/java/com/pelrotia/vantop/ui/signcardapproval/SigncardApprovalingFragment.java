/*
 * Lists sign-card approvals with status "0", which the detail screen treats as still open for a
 * decision, in a pull-to-refresh list with keyword and date search. Paging uses a cursor: initData
 * and pull-down reset the filters and set the cursor to "1", and loadData then replaces or appends
 * rows and keeps the server's nextId in returnId for the next pull-up. Tapping a row opens
 * SigncardApprovalDetailFragment with this fragment as its SigncardApprovalsListener, and
 * onApproval removes the decided row.
 */
package com.pelrotia.vantop.ui.signcardapproval;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.SigncardApprovalAdapter;
import com.pelrotia.vantop.base.LazyLoadFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SigncardApprovalingFragment extends LazyLoadFragment  implements PullToRefreshBase.OnRefreshListener2<ListView>,SigncardApprovalsListener {
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private String startDate = "";
    private String endDate = "";
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;
    /**
     * Paging cursor; "1" means a fresh query, which makes success clear the old rows first.
     */
    private String nextId = "1";
    /**
     * nextId from the last response; when it is empty, pull-up is disabled.
     */
    public String returnId = "";
    private SigncardApprovalAdapter adapter;
    /**
     * The status code sent with every list request.
     */
    private static final String STATUS ="0";
    /**
     * Search keyword sent with each request; empty when no search is active.
     */
    public String keyword="";


    @Override
    protected int initLayoutId() {
        return R.layout.fragment_signcard_approval;
    }

    @Override
    protected void initView(View view) {

    }

    /**
     * Resets the keyword, dates and cursor, then loads the first page.
     */
    @Override
    protected void initData() {
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword="";
        loadData();
    }

    /**
     * Sets startDate to the first day or endDate to the last day of the current month, formatted
     * yyyy-MM-dd.
     */
    private void initDate(boolean start) {
        Calendar calendar=Calendar.getInstance();
        SimpleDateFormat sFmt=new SimpleDateFormat("yyyy-MM-dd");
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = sFmt.format(calendar.getTime());
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = sFmt.format(calendar.getTime());
        }
    }

    @Override
    protected void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new SigncardApprovalAdapter(getActivity(),controller);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows report id -1 and are ignored; for data rows the id is used as the
                // index into dataSource.
                if (id > -1) {
                    Map<String, String> approval = adapter.dataSource.get((int) id);
                    // Passes both taskId and staffNo because the detail request and onApproval
                    // both match on the pair.
                    controller.pushFragment(SigncardApprovalDetailFragment.create(approval.get("taskId"), approval.get("staffNo"),SigncardApprovalingFragment.this));
                }
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * 查询方法
     */
    @Override
    public void searchRequest(String keyword, String startTime, String endTime) {
        startDate = startTime;
        endDate = endTime;
        nextId = "1";
        this.keyword = keyword;
        loadData();
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword="";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pulls the next page only when rows exist, using the nextId from the previous response as
        // the cursor.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            protected void success(Map map) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, String>> signcardApprovals = (List<Map<String, String>>) map.get("data");
                returnId = (String) map.get("nextId");
                // Both pull directions are enabled only while the server returns a non-empty
                // nextId.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START
                        : PullToRefreshBase.Mode.BOTH);
                // A missing data list leaves the rows and the empty-state panel unchanged.
                if (signcardApprovals != null) {
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(signcardApprovals);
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
                // A date field holding this placeholder text is sent as an empty date.
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().signcardApprovals(startDate,endDate,nextId,keyword,STATUS);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Ends the refresh animation in the finally hook too, not only on success.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

    @Override
    public void onApproval(String taskId,String staffNo) {
        Iterator<Map<String, String>> iter = adapter.dataSource.iterator();
        while(iter.hasNext()){
            Map<String, String> map = iter.next();
            if(map.get("taskId").equals(taskId)&&map.get("staffNo").equals(staffNo)){
                iter.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
