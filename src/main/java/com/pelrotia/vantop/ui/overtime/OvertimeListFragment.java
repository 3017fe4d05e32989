/*
 * Shows the user's overtime applications as a paged, pull-to-refresh list that can be filtered by
 * start date, end date and type. Every load goes through loadData. It sends the current filter
 * fields plus the page cursor nextId to the server. The value "1" marks a first page that replaces
 * the list, and the cursor the server returns is kept in returnId for the next pull-up. The type
 * choices come from a separate request whose map feeds both the picker and searchRequest. Tapping
 * a row opens its detail screen with this fragment as delete listener, so onDelete can drop the
 * row without a reload.
 */
package com.pelrotia.vantop.ui.overtime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.base.SearchNoKeywordFragment;
import com.pelrotia.vantop.common.DeleteListener;
import com.pelrotia.vantop.utils.MapUtils;
import com.pelrotia.vantop.view.ItemPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class OvertimeListFragment extends SearchNoKeywordFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, DeleteListener {
    /**
     * Empty strings mean no filter and are sent to the server as they are.
     */
    private String startDate = "", endDate = "";
    /**
     * Page cursor sent with the next request; "1" asks for the first page.
     */
    private String nextId = "1";
    /**
     * Cursor returned with the last page; it is empty when no further page follows.
     */
    public String returnId = "";
    private String type = "";

    @InjectView(R.id.listView)
    PullToRefreshListView listView;

    private Adapter adapter;

    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;

    /**
     * Maps type keys to display labels; it stays null until getOvertimeParame succeeds.
     */
    private Map<String, String> typeValues;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_overtime_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitleLayout();
        setTitleText(getResources().getString(R.string.work_overtime));
        addView.setImageResource(R.drawable.btn_add);
        isShowNewOptionTirle(true, "1");
        initEvent();
        getOvertimeParame();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the return from the create screen, so filters are cleared
        // and the first page is reloaded each time.
        initData();
    }

    private void getOvertimeParame() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map<String, Object> result) throws Exception {
                // Kept for the type picker and for searchRequest, which both look up entries of
                // this map by the same index.
                typeValues = (Map<String, String>) result.get("data");
            }

            @Override
            public Map<String, Object> doInBackground() throws Exception {
                return net().overtimeTypeParame();
            }
        }.execute();
    }

    private void initData() {
        type = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    /**
     * Sets startDate to the first day of the current month, or endDate to its last day, both as
     * yyyy-MM-dd; in a 30-day month getActualMaximum gives 30.
     */
    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = format.format(calendar.getTime());
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = format.format(calendar.getTime());
        }
    }

    private void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with id -1 are skipped; any other id is used directly as an index into
                // dataSource.
                if(id > -1){
                    Map<String,String> overtime = adapter.dataSource.get((int) id);
                    // Passing this fragment lets the detail screen call onDelete when that
                    // application is deleted.
                    controller.pushFragment(OvertimeDetailFragment.create(overtime.get("taskId"), OvertimeListFragment.this), "tag_OvertimeDetailFragment");
                }
            }
        });
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map result) throws Exception {
                listView.onRefreshComplete();

                List<Map<String, String>> data = (List<Map<String, String>>) result.get("data");
                returnId = (String) result.get("nextId");
                // An empty cursor means the last page has arrived, so only pull-down stays
                // enabled; otherwise pull-up can load more.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);

                if (data != null) {
                    // nextId still holds the cursor this request was sent with, so "1" means a
                    // fresh first page whose rows replace the old ones, and any other cursor
                    // appends.
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }

                    adapter.dataSource.addAll(data);
                    adapter.notifyDataSetChanged();

                    // Reached only when data is present, so a response without a data list leaves
                    // both the rows and the empty-state view unchanged.
                    if (adapter.dataSource.size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                // A date equal to this literal is cleared so that it goes out as no filter.
                if ("无".equals(startDate)) {
                    startDate = "";
                }

                if ("无".equals(endDate)) {
                    endDate = "";
                }

                return net().overtimeApplyList(startDate, endDate, type, nextId);
            }

            @Override
            protected void showProgress() {
                super.showProgress();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Completing the refresh here as well as in success resets the pull indicator on
                // this path too.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(addView == v){
            Intent intent = new Intent(getActivity(), OvertimeCreateActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void newOptionTask1() {
        // Shows the type labels; the picker records the chosen index in the text view's tag.
        showItemPicker(new_option_content1, MapUtils.getMapValues(typeValues));
    }

    private void showItemPicker(TextView textView, List<String> data) {
        // Reopens the picker at the index last stored in the tag, or at the first entry when none
        // is stored.
        int select_intex = 0;
        if (textView.getTag() != null) {
            select_intex = (Integer) textView.getTag();
        }
        new ItemPicker(getActivity(), textView, data, select_intex).showItemPicker();
    }

    @Override
    public void searchRequest() {
        startDate = startTimeView.getText().toString();
        endDate = endTimeView.getText().toString();
        nextId = "1";
        // The tag holds an index into the label list from getMapValues, and the same index is read
        // from this key list, so both lists must come out of typeValues in the same order. For
        // example, tag 2 shows the third label and sends the third key.
        List<String> list = MapUtils.getMapKeys(typeValues);
        if (new_option_content1.getTag() != null){
            type = list.get((Integer) new_option_content1.getTag());
        }else {
            type = "";
        }
        loadData();
        // Clearing the tag after the request makes the next search without a new pick send no type
        // filter.
        new_option_content1.setTag(null);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down drops every filter set by a search, not only the page cursor.
        type = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // An empty list has no next page to ask for, so pull-up then does nothing.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    public class Adapter extends DataAdapter<Map<String, String>> {
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
            // keeps its own.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.overtime_item, null);
                assert convertView != null;
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> overtime = dataSource.get(position);
            holder.dateTxt.setText(overtime.get("date"));
            holder.typeTxt.setText(overtime.get("typeValue"));
            holder.timeTxt.setText(getString(R.string.time) + ":" + "  " + overtime.get("time"));
            holder.timeNumTxt.setText(getString(R.string.time_length) + ":" + "  " + overtime.get("overtimeNum") + getString(R.string.hour));
            String status = overtime.get("status");
            // Status "0", "1" and "2" map to approving, adopted and refused, each with its own
            // text colour.
            if ("0".equals(status)) {
                holder.statusTxt.setText(getResources().getString(R.string.approving));
                holder.statusTxt.setTextColor(getResources().getColor(R.color.approvaling_txt));
            } else if ("1".equals(status)) {
                holder.statusTxt.setText(getResources().getString(R.string.adopt));
                holder.statusTxt.setTextColor(getResources().getColor(R.color.adopted_txt));
            } else if ("2".equals(status)) {
                holder.statusTxt.setText(getResources().getString(R.string.refuse));
                holder.statusTxt.setTextColor(getResources().getColor(R.color.refused_txt));
            }
            return convertView;
        }

        public class ViewHolder {
            TextView dateTxt;
            TextView typeTxt;
            TextView timeTxt;
            TextView timeNumTxt;
            TextView statusTxt;

            public ViewHolder(View parentView) {
                dateTxt = (TextView) parentView.findViewById(R.id.date_txt);
                typeTxt = (TextView) parentView.findViewById(R.id.type_txt);
                timeTxt = (TextView) parentView.findViewById(R.id.time_txt);
                timeNumTxt = (TextView) parentView.findViewById(R.id.time_num_txt);
                statusTxt = (TextView) parentView.findViewById(R.id.status_txt);
            }
        }
    }

    @Override
    public void onDelete(String taskId) {
        // Removes only the first row whose taskId matches, then redraws the list; no request is
        // made.
        for (Iterator<Map<String, String>> iter = adapter.dataSource.iterator(); iter.hasNext(); ) {
            if (iter.next().get("taskId").equals(taskId)) {
                iter.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
