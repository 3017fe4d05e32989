/*
 * Shows a pull-to-refresh list of questionnaires that loads page by page with a cursor. Each load
 * sends nextId to questionnaireList and reads back a "data" row list and a "nextId" cursor.
 * Pulling down resets the cursor to "1", which replaces the list; pulling up sends the returned
 * cursor, which appends rows. The first load runs when the fragment becomes visible to the user.
 * Tapping a row opens the detail screen with that row's url and title. initEvent must run before
 * any load finishes, because success writes into the adapter it creates.
 */
package com.pelrotia.vantop.ui.questionnaire;

import android.annotation.SuppressLint;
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
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 *问卷调查列表
 */

public class QuestionnaireFragment extends ActionBarFragment implements PullToRefreshBase.OnRefreshListener2<ListView>{

    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    private Adapter adapter;
    /**
     * Page cursor for the next request; "1" means the first page, and a reply to it clears the
     * list before adding rows.
     */
    private String nextId = "1";
    /**
     * Cursor the server returned for the following page; an empty value means there are no more
     * pages.
     */
    public String returnId = "";
    /**
     * Becomes true after the first successful load, so later loads skip the progress dialog and
     * rely on the pull-to-refresh indicator.
     */
    private boolean isProgress;
    /**
     * Marks that the current visible hint has already started a load, so a repeated hint does not
     * reload.
     */
    protected boolean isVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  createContentView(R.layout.fragment_questionnaire_list);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getResources().getString(R.string.questionnaire));
        initEvent();
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 判断Fragment是否已经显示
        if (getUserVisibleHint() && !isVisible) {
            initData();
            isVisible = true;
        } else {
            // A false hint clears the flag so the next showing reloads; a second true hint in a
            // row also lands here, clearing the flag instead of loading.
            isVisible = false;
        }
    }

    private void initEvent(){
        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 头部/底部视图的 id 为 -1
                if(id > -1){
                    // The row's id, not its position, is the index into dataSource; header and
                    // footer rows are filtered out above by their -1 id.
                    Map<String, String> map = adapter.dataSource.get((int) id);
                    controller.pushFragment(QuestionnaireDetailFragment.create(map.get("url"), map.get("title")));
                }

            }
        });

    }

    private void initData() {
        // Shown again, the list starts over from the first page.
        nextId = "1";
        loadData();

    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
    private void loadData(){
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map map) throws Exception {
                isProgress = true;
                listView.onRefreshComplete();
                List<Map<String, String>> datas = (List<Map<String, String>>) map.get("data");
                returnId = (String) map.get("nextId");
                // With no further cursor only pull-down stays enabled; otherwise BOTH also allows
                // pulling up for the next page.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START :PullToRefreshBase.Mode.BOTH);

                if(datas != null){
                    // Only a first-page reply wipes the old rows, so a pull-down after three
                    // loaded pages starts the list over, while later pages append.
                    if("1".equals(nextId)){
                        adapter.dataSource.clear();
                    }

                    adapter.dataSource.addAll(datas);
                    adapter.notifyDataSetChanged();
                    // The empty placeholder depends on the whole merged list, not on this page;
                    // when datas is null, neither the list nor the placeholder changes.
                    if(adapter.dataSource.size() == 0){
                        notDateRl.setVisibility(View.VISIBLE);
                    }else{
                        notDateRl.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().questionnaireList(nextId);
            }

            @Override
            protected void showProgress() {
                if(!isProgress) {
                    super.showProgress();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Stops the refresh indicator here too, so it also ends when the request fails and
                // success never runs.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Paging up is allowed only once rows exist; the server's cursor then becomes the request
        // cursor.
        if(adapter.dataSource.size()>0){
            nextId = returnId;
            loadData();
        }

    }

    /**
     * Adapter over the loaded row maps; each row shows a start–end date range, a title and a
     * coloured status.
     */
    public class Adapter extends DataAdapter<Map<String, String>>{

        public class ViewHolder {
            TextView titleText;
            TextView dateText;
            TextView statusTxt;

            public ViewHolder(View convertView) {
                dateText = ((TextView)convertView.findViewById(R.id.date_text));
                titleText = ((TextView)convertView.findViewById(R.id.title_text));
                statusTxt =  ((TextView)convertView.findViewById(R.id.status_txt));
            }

        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // Inflates a row and its holder only when no recycled view is offered; a recycled view
            // reuses the holder kept in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.questionnaire_item, null);
                assert convertView != null;
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = dataSource.get(position);
            // Builds "startTime  <to>  endTime" with two spaces on each side of the localized
            // word.
            viewHolder.dateText.setText(map.get("startTime") +"  " + getResources().getString(R.string.to) + "  " + map.get("endTime"));
            viewHolder.titleText.setText(map.get("title"));
            String status = map.get("status");
            // Status "1", "2" and "3" each set their own label and colour; any other value leaves
            // the recycled row's earlier text and colour unchanged.
            if("1".equals(status)){//已提交
                viewHolder.statusTxt.setText(getResources().getString(R.string.has_submitted));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.adopted_txt));
            }else if("2".equals(status)){//废弃
                viewHolder.statusTxt.setText(getResources().getString(R.string.abandoned_submitted));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.txt_explain));
            }else if("3".equals(status)){//未提交
                viewHolder.statusTxt.setText(getResources().getString(R.string.not_submitted));
                viewHolder.statusTxt.setTextColor(getResources().getColor(R.color.refused_txt));
            }
            return convertView;


        }
    }

}
