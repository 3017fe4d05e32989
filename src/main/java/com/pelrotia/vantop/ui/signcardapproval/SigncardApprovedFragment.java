/*
 * Lists approved sign-card records (STATUS "1") in a pull-to-refresh list that pages with a cursor
 * returned by the server. lazyLoad, pull-down and searchRequest each reset the cursor to "1"
 * before calling loadData, while pull-up continues from returnId, the cursor from the last
 * response. loadData runs a NetMapAsyncTask: the background step calls signcardApprovals with the
 * current filters, and the success step either replaces or extends the adapter's rows and shows or
 * hides the empty-state layout. Tapping a row opens SigncardApprovalDetailFragment with that row's
 * taskId and staffNo.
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
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SigncardApprovedFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;
    public String keyword = "";
    private String startDate = "";
    private String endDate = "";
    /**
     * Cursor sent with the next request. "1" asks for the first page and makes the success step
     * clear the list first.
     */
    private String nextId = "1";
    /**
     * Cursor returned by the last response. Empty means there is no further page, and pull-up
     * copies it into nextId.
     */
    public String returnId = "";
    private SigncardApprovalAdapter adapter;
    /**
     * Fixed status argument sent with every request of this list.
     */
    private static final String STATUS = "1";

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_signcard_approval;
    }

    @Override
    protected void initView(View view) {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void lazyLoad() {
        // The first showing loads the first page with every filter cleared.
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        loadData();
    }

    /**
     * 将startDate设为当前月份的第一天，或将endDate设为当前月份的最后一天
     *
     * @param start true设置startDate，false设置endDate
     */
    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = sdf.format(calendar.getTime());
        } else {
            // getActualMaximum gives the month's real length, so for a 28-day month the end date's
            // day part is 28.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = sdf.format(calendar.getTime());
        }
    }


    @Override
    protected void initEvent() {
        listView.setOnRefreshListener(this);

        adapter = new SigncardApprovalAdapter(getActivity(), controller);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row's id, not its position, indexes dataSource. ListView reports id -1 for
                // header and footer rows, so those taps are ignored.
                if (id > -1) {
                    Map<String, String> map = adapter.dataSource.get((int) id);
                    controller.pushFragment(SigncardApprovalDetailFragment.create(map.get("taskId"),map.get("staffNo"),null));
                }
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void searchRequest(String keyword, String startTime, String endTime) {
        // Dates are kept exactly as typed. A value of "无" is cleared later, in doInBackground.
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
        keyword = "";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up does nothing while the list is empty, so it never continues from a stale cursor.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            protected void success(Map<String, Object> result) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, String>> dataList = (List<Map<String, String>>) result.get("data");
                returnId = (String) result.get("nextId");
                // With no further cursor only pull-down is allowed. Otherwise pull-up is enabled
                // as well, to load the next page.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (dataList != null) {
                    // A first-page request replaces the rows, and any other cursor appends to
                    // them. For example, pull-down sets nextId to "1", so the old rows are dropped
                    // before the new ones are added.
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(dataList);
                    adapter.notifyDataSetChanged();
                    // The empty layout shows only when the list has no rows after the merge. A
                    // null data entry leaves both the rows and the empty layout unchanged.
                    if (dataList != null && adapter.dataSource.size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);

                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }


            protected void showProgress() {
                super.showProgress();
            }

            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                // "无" (none) means no date filter
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().signcardApprovals(startDate, endDate, nextId, keyword, STATUS);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Also runs when the request fails, so the refresh spinner stops even when success
                // is never called.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

}
