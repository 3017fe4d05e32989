/*
 * Shows the user's own sign-card requests in a pull-to-refresh list that is paged by an id cursor.
 * onStart clears the filters, sets the cursor to "1" and calls loadData. loadData fetches in the
 * background, then either replaces the rows (cursor "1") or appends to them, and keeps the
 * server's nextId in returnId so a pull-up can fetch the next page. Search reads the date fields
 * and the status picker from the inherited search bar. Tapping a row opens a detail fragment that
 * gets this fragment as its DeleteListener, and onDelete drops the row whose taskId matches.
 */
package com.pelrotia.vantop.ui.signcard;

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
import com.pelrotia.vantop.view.ItemPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class SigncardListFragment extends SearchNoKeywordFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,DeleteListener {

    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private Adapter adapter;
    private String startDate = "";
    private String endDate = "";
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;
    /**
     * Status filter sent with each request: empty means no filter, otherwise it is the picker
     * index minus one, as set in searchRequest.
     */
    private String status;
    /**
     * Paging cursor for the next request; "1" marks a fresh query, which also makes success clear
     * the old rows before adding new ones.
     */
    private String nextId = "1";
    /**
     * nextId from the last response; when it is empty the list switches to pull-from-start only,
     * so pull-up paging stops.
     */
    public String returnId = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_signcard_list, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitleLayout();
        setTitleText(getResources().getString(R.string.sign_card));
        addView.setImageResource(R.drawable.btn_add);
        isShowNewOptionTirle(true,"0");
        initEvent();
    }

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    private void initData() {
        status = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    /**
     * Sets the start date to the first day or the end date to the last day of the current month,
     * as yyyy-MM-dd; in a 30-day month the end date becomes day 30.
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


    /**
     * Called from onActivityCreated, which runs before onStart, so the adapter already exists when
     * loadData's success writes into dataSource.
     */
    private void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows of the pull-to-refresh list report id -1 and are ignored; for data
                // rows the id is used directly as the index into dataSource.
                if (id > -1) {
                    Map<String, String> signcard = adapter.dataSource.get((int) id);
                    controller.pushFragment(SigncardDetailFragment.create(signcard.get("taskId"), SigncardListFragment.this));
                }
            }
        });
    }


    /**
     * Sends the current dates, status and cursor in the background; success merges the returned
     * rows into the adapter on the UI thread.
     */
    private void loadData() {
        new NetMapAsyncTask<Map<String,Object>>(getActivity()){
            protected void success(Map map) throws Exception {
                listView.onRefreshComplete();
                List<Map<String,String>> signcards= (List<Map<String, String>>) map.get("data");
                returnId = (String) map.get("nextId");
                // A non-empty returnId enables both pull directions so pull-up can load more; an
                // empty one leaves only pull-down refresh.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START
                        : PullToRefreshBase.Mode.BOTH);
                // A response without a data list leaves the rows and the empty-state panel as they
                // were.
                if (signcards != null) {
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(signcards);
                    adapter.notifyDataSetChanged();
                    // The empty-state panel reflects the merged list, so it only shows when a
                    // fresh query returns no rows.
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
                // A date field holding this placeholder text is sent as an empty date, meaning no
                // bound.
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().signCardList(startDate, endDate, status, nextId);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        // addView is the add button set up in onActivityCreated; after the create screen closes,
        // onStart reloads the list.
        if (v == addView) {
            Intent intent = new Intent(getActivity(), SigncardCreateActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Offers four status choices: index 0 all, 1 pending, 2 adopted, 3 refused. The current choice
     * is read from the tag on new_option_content and defaults to 0; searchRequest reads the chosen
     * index back from that same tag.
     */
    @Override
    public void newOptionTask() {
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getResources().getString(R.string.all));
        strings.add(getResources().getString(R.string.pending_approval));
        strings.add(getResources().getString(R.string.adopt));
        strings.add(getResources().getString(R.string.refuse));
        int select_intex = 0;
        if(new_option_content.getTag()!=null)
        {
            select_intex =(Integer) new_option_content.getTag();
        }

        new ItemPicker(getActivity(), new_option_content, strings, select_intex).showItemPicker();
    }

    @Override
    public void searchRequest() {
        startDate = startTimeView.getText().toString();
        endDate = endTimeView.getText().toString();
        nextId = "1";
        // Index minus one gives the server status code. Picking refused (index 3) sends "2", the
        // same code the Adapter shows as refused. Index 0 or no tag sends an empty status, meaning
        // all.
        if(new_option_content.getTag()!=null&&((Integer)new_option_content.getTag())!=0)
        {
            status = (((Integer)new_option_content.getTag())-1)+"";
        }else{
            status="";
        }
        loadData();
        // The tag is reset after the query starts, so the next picker opens at All.
        new_option_content.setTag(0);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        status = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Paging only happens when rows are already shown; the cursor becomes the nextId from the
        // previous response.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    public class Adapter extends DataAdapter<Map<String, String>> {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches a ViewHolder only for new rows; recycled views reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(SigncardListFragment.this.getActivity()).inflate(R.layout.signcard_item, null);
                assert convertView != null;
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = dataSource.get(position);
            // Date and time are joined with two spaces.
            viewHolder.dateText.setText(map.get("date")+ "  " + map.get("time"));
            viewHolder.reasonTxt.setText(map.get("reason"));
            String status = map.get("status");
            // Status codes map to labels and colours: "0" approving, "1" adopted, "2" refused.
            if ("0".equals(status)) {
                viewHolder.statusTxt.setText(getResources().getString(R.string.approving));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.approvaling_txt));
            } else if ("1".equals(status)) {
                viewHolder.statusTxt.setText(getResources().getString(R.string.adopt));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.adopted_txt));
            } else if ("2".equals(status)) {
                viewHolder.statusTxt.setText(getResources().getString(R.string.refuse));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.refused_txt));
            }


            return convertView;
        }

        public class ViewHolder {
            TextView dateText;
            TextView reasonTxt;
            TextView statusTxt;

            public ViewHolder(View v) {
                dateText = (TextView)v. findViewById(R.id.date_text);
                reasonTxt = (TextView)v. findViewById(R.id.reason_txt);
                statusTxt = (TextView)v. findViewById(R.id.status_txt);
            }
        }
    }

    /**
     * Removes only the first row whose taskId matches, then stops iterating; the iterator's remove
     * avoids a concurrent-modification error.
     */
    @Override
    public void onDelete(String taskId) {
        Iterator<Map<String, String>> iter = adapter.dataSource.iterator();
        while(iter.hasNext()){
            Map<String, String> map = iter.next();
            if(map.get("taskId").equals(taskId)){
                iter.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
