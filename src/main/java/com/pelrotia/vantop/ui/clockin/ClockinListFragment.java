/*
 * Shows the clock-in records as a list that is paged from the server and can be filtered by month,
 * with pull-down and pull-up refresh. onActivityCreated runs initView, initEvent and initData in
 * that order; the adapter must exist before the first load because success writes into
 * adapter.dataSource. The paging state is kept in fields: searchDate and nextId are sent with each
 * request, and returnId stores the cursor from the reply for the next pull-up. Tapping a row that
 * is flagged isDetail pushes a detail fragment for that record.
 */
package com.pelrotia.vantop.ui.clockin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.AttendancesSearchFragment;
import com.pelrotia.vantop.base.DataAdapter;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 考勤
 */
public class ClockinListFragment extends AttendancesSearchFragment
        implements PullToRefreshBase.OnRefreshListener2<ListView> {

    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private Adapter adapter;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;


    /**
     * Month filter passed to clockList. It is empty for no filter: initData and pull-down clear
     * it, and searchRequest fills it from the month field.
     */
    private String searchDate = "";//时间yyyy-MM
    /**
     * Page cursor sent with each request. The value "1" asks for the first page and makes success
     * replace the list instead of appending to it.
     */
    private String nextId = "1";
    /**
     * Cursor from the last reply. An empty value means there are no more pages.
     */
    public String returnId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.activity_clockin_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initEvent();
        initData();
    }

    /**
     * Hides the base class's start and end date pickers and shows only the year-month picker,
     * because searchRequest reads timeYm alone.
     */
    private void initView() {
        initTitleLayout();
        setTitleText(getString(R.string.clockin));
        startTimeLl.setVisibility(View.GONE);
        endTimeLl.setVisibility(View.GONE);
        timeYM_ll.setVisibility(View.VISIBLE);

    }

    private void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not position, indexes dataSource. A negative id is skipped.
                if (id > -1) {
                    Map<String, Object> set = adapter.dataSource.get((int) id);
                    // Only rows whose isDetail is true open the detail screen, keyed by staffNo,
                    // date and shiftCode. A missing flag counts as false.
                    if (set.get("isDetail") != null && (Boolean) set.get("isDetail")) {
                        controller.pushFragment(ClockinDetailFragment.create((String) set.get("staffNo"),
                                (String) set.get("date"), (String) set.get("shiftCode")), "tag_OvertimeDetailFragment");
                    }
                }
            }
        });
    }

    private void initData() {
        searchDate = "";
        nextId = "1";
        loadData();
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                // If the month field still shows the R.string.no_time text, the request is sent
                // with no month. Clearing the field here also keeps later pages unfiltered.
                if ((getString(R.string.no_time)).equals(searchDate)) {
                    searchDate = "";
                }
                return net().clockList(searchDate, nextId);
            }

            @Override
            protected void showProgress() {
                super.showProgress();
            }

            @Override
            protected void success(Map map) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, Object>> clockins = (List<Map<String, Object>>) map.get("data");
                returnId = (String) map.get("nextId");
                // An empty nextId in the reply marks the last page, so only pull-down stays
                // enabled. Example: nextId "" gives PULL_FROM_START, while nextId "2" gives BOTH.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (clockins != null) {
                    // Page "1" replaces the rows and later pages append. Example: 10 rows from
                    // page 1, then a pull-up with returnId "2" that brings 10 more, leaves 20
                    // rows.
                    if ("1".equals(nextId))
                        adapter.dataSource.clear();
                    adapter.dataSource.addAll(clockins);
                    adapter.notifyDataSetChanged();
                    // The empty-state view is updated only when the reply has a data list. A null
                    // data leaves both the rows and the empty-state view as they were.
                    if (adapter.dataSource.size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after failures as well, so the pull indicator never stays spinning.
                listView.onRefreshComplete();
                super.onFinally();
            }

        }.execute();
    }

    @Override
    public void searchRequest() {
        // Starts a new search from the chosen month at page 1.
        searchDate = timeYm.getText().toString();
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down drops the month filter and reloads the first page.
        searchDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up loads the cursor saved from the last reply, and only when rows are already
        // shown.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    //列表适配器
    public class Adapter extends DataAdapter<Map<String, Object>> {

        /**
         * Reuses recycled rows through the ViewHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.clockin_item, null);
                assert convertView != null;
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> map = dataSource.get(position);

            // Date and weekday are joined with no separator.
            holder.dateTxt.setText((String) map.get("date") + map.get("week"));
            holder.typeTxt.setText((String) map.get("shiftName"));
            holder.inTimeTxt.setText((String) map.get("inTime"));
            holder.outTimeTxt.setText((String) map.get("outTime"));
            // The mid-day in and out times are shown only when timeNum is the string "4". Any
            // other value, including null or the number 4, hides that block.
            if (!("4").equals(map.get("timeNum"))) {
                holder.timeMidRl.setVisibility(View.GONE);
            } else {
                holder.timeMidRl.setVisibility(View.VISIBLE);

                holder.inTimeMidTxt.setText(getString(R.string.in_time_mid)
                        + ": " + map.get("inTimeMid"));
                holder.outTimeMidTxt.setText(getString(R.string.out_time_mid)
                        + ": " + map.get("outTimeMid"));
            }
            // Uses the same isDetail test as the click handler, so the clock icon marks exactly
            // the rows that open a detail screen.
            if (map.get("isDetail") != null && (Boolean) map.get("isDetail")) {
                holder.clockImg.setVisibility(View.VISIBLE);
            } else {
                holder.clockImg.setVisibility(View.GONE);
            }
            if (map.get("isException") != null && (Boolean) map.get("isException")) {
                holder.exceptionTxt.setVisibility(View.VISIBLE);
            } else {
                holder.exceptionTxt.setVisibility(View.GONE);
            }
            return convertView;
        }
    }


    //界面内控件
    public class ViewHolder {
        TextView dateTxt;
        TextView typeTxt;
        TextView inTimeTxt;
        TextView inTimeMidTxt;
        TextView outTimeTxt;
        TextView outTimeMidTxt;
        ImageView clockImg;
        RelativeLayout timeMidRl;
        TextView exceptionTxt;

        /**
         * Looks up every child view once, when the row is inflated.
         */
        public ViewHolder(View view) {
            dateTxt = (TextView) view.findViewById(R.id.date_txt);
            typeTxt = (TextView) view.findViewById(R.id.type_txt);
            inTimeTxt = (TextView) view.findViewById(R.id.inTime_txt);
            inTimeMidTxt = (TextView) view.findViewById(R.id.inTimeMid_txt);
            outTimeTxt = (TextView) view.findViewById(R.id.outTime_txt);
            outTimeMidTxt = (TextView) view.findViewById(R.id.outTimeMid_txt);
            clockImg = (ImageView) view.findViewById(R.id.clock_img);
            timeMidRl = (RelativeLayout) view.findViewById(R.id.timeMid_rl);
            exceptionTxt = (TextView) view.findViewById(R.id.exception_txt);
        }
    }
}
