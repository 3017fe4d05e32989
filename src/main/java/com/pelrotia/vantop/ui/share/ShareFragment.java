/*
 * Shows a paged, searchable list of shared posts in a pull-to-refresh list, where every request
 * uses list type "0". After the activity is created, the list is bound to an adapter and the first
 * page is loaded. loadData sends the keyword, date range and page cursor nextId to shareListInfo.
 * The reply's nextId becomes returnId, and pulling up copies it back to fetch the next page. When
 * the fragment becomes visible again, RefreshData either re-fetches one edited item at its stored
 * position or, if isRefresh was set (for example by opening the publish screen), reloads from page
 * one.
 */
package com.pelrotia.vantop.ui.share;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.SharedAdapter;
import com.pelrotia.vantop.api.JsonDataFactory;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.api.SharedListItem;
import com.pelrotia.vantop.common.MediaManager;
import com.pelrotia.vantop.common.NewPublishedFragment;
import com.pelrotia.vantop.common.wxapi.WXEntryFragmentSearch;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.utils.PublishConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 共享圈
 */

public class ShareFragment extends WXEntryFragmentSearch implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Sent as the type argument of every list request.
     */
    private static final String TYPE = "0";
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;

    SharedAdapter adapter;
    private List<SharedListItem> data;
    private String startDate = "";
    private String endDate = "";
    /**
     * Page cursor for the next request; "1" asks for the first page and makes success clear the
     * list before appending.
     */
    private String nextId = "1";
    /**
     * Cursor returned by the last reply; pull-up copies it into nextId, and an empty value
     * switches the list to pull-down only.
     */
    public String returnId = "";
    public String keyword = "";
    /**
     * Set by the first successful load; after that showProgress skips the dialog, so later loads
     * show only the pull indicator.
     */
    private boolean isProgress;
    private NetEntityAsyncTask task;
    /**
     * Last visibility state seen by setUserVisibleHint, so a refresh runs only on the change from
     * hidden to visible.
     */
    protected boolean isVisible;

    private String uid;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_share, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserAccount account = controller.account();
        uid = account.uid;
        initView();
        initEvent();
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hint true with isVisible false triggers one refresh; every other call, including a
        // repeated true, lands in the else branch, which stops media playback and clears
        // isRefresh.
        if (getUserVisibleHint() && !isVisible) {
            RefreshData();
            isVisible = true;
        } else {
            MediaManager.stop();
            isVisible = false;
            isRefresh = false;
        }
    }


    private void initView() {
        initTitleLayout();
        setTitleText(getString(R.string.share));
    }

    private void initEvent() {
        listView.setOnRefreshListener(this);
        data = new ArrayList<>();
        // Later loads change the list through adapter.getData() and then notify the adapter.
        adapter = new SharedAdapter(controller, getActivity(), data, this, null);
        listView.setAdapter(adapter);
    }

    /**
     * Clears all filters and returns to page one, the same reset that pull-down performs.
     */
    private void initData() {
        keyword = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }


    // Reloads a single edited item if one is pending, otherwise the whole list when requested
    private void RefreshData() {
        // The single-item path needs all three inherited ids plus a stored position; position -1
        // means nothing is pending.
        if (id != null && staffNo != null && forWardId != null && position != -1) {
            new NetEntityAsyncTask<Entity>(getActivity()) {
                @Override
                protected Entity doInBackground() throws Exception {
                    return net().shareDetail(id, staffNo, forWardId);
                }

                @Override
                protected void success(Entity o) throws Exception {
                    JSONObject jsonObject = new JSONObject(o.responce);
                    SharedListItem dataScr = (SharedListItem) JsonDataFactory.getData(SharedListItem.class, jsonObject.getJSONObject("data"));
                    // The detail reply lists users under prise_list; they are reduced to their
                    // names, and the array in the item's JSON is replaced with those strings.
                    List<NewUser> users = JsonDataFactory.getDataArray(NewUser.class, dataScr.getJson().getJSONArray("prise_list"));
                    ArrayList<String> names = new ArrayList<>();
                    for (NewUser user : users) {
                        names.add(user.name);
                    }
                    dataScr.getJson().put("prise_list", new JSONArray(names));
                    adapter.getData().set(position, dataScr);
                    adapter.notifyDataSetChanged();
                    // Clearing the ids and resetting position to -1 lets the next visibility
                    // change fall through to the isRefresh branch.
                    id = null;
                    staffNo = null;
                    forWardId = null;
                    position = -1;
                }

                @Override
                protected void showProgress() {

                }
            }.execute();
        } else {
            if (isRefresh) {
                initData();
            }
        }
    }


    private void loadData() {
        // A new load drops the one in flight, whose reply belongs to the previous query or page.
        if (task != null) {
            task.cancel();
        }
        (task = new NetEntityAsyncTask<Entity>(getActivity()) {

            @Override
            protected void success(Entity o) throws Exception {
                isProgress = true;
                JSONObject jsonObject = new JSONObject(o.responce);
                listView.onRefreshComplete();
                List<SharedListItem> shareItems = JsonDataFactory.getDataArray(SharedListItem.class, jsonObject.getJSONArray("data"));
                returnId = jsonObject.getString("nextId");
                // An empty returnId means there is no further page, so only pull-down is left;
                // otherwise both directions are enabled.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (shareItems != null) {
                    // The first page replaces the list and later pages append: a "1" reply with 10
                    // items leaves 10 rows, and pull-up then adds the next page after them.
                    if ("1".equals(nextId)) {
                        adapter.getData().clear();
                    }
                    adapter.getData().addAll(shareItems);
                    adapter.notifyDataSetChanged();
                    // The empty-state view depends on the whole list after the update; a null item
                    // array leaves the list and the view untouched.
                    if (adapter.getData().size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public Entity doInBackground() throws Exception {
                // A date field still holding the placeholder "无" is sent as an empty string, the
                // same as an unset date.
                if ("无".equals(startDate)) {
                    startDate = "";
                }
                if ("无".equals(endDate)) {
                    endDate = "";
                }
                return net().shareListInfo(keyword, startDate, endDate, TYPE, nextId);
            }

            @Override
            protected void showProgress() {
                if (!isProgress)
                    super.showProgress();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Stops the pull indicator when the request fails too.
                listView.onRefreshComplete();
                super.onFinally();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                controller.pushFragment(NewPublishedFragment.create(PublishConstants.PUBLISH_SHARED, "", "", "", "", ""));
                // Makes the next visible transition with no pending item reload the full list.
                isRefresh = true;
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void searchRequest() {
        // Searching reads the three filter views and restarts at page one; placeholder dates are
        // cleared later in doInBackground.
        startDate = startTimeView.getText().toString();
        endDate = endTimeView.getText().toString();
        keyword = serchContextView.getText().toString();
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down drops any active search filters as well, so it always shows the unfiltered
        // first page.
        keyword = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up asks for the next page only when the list already has rows.
        if (adapter.getData().size() > 0) {
            nextId = returnId;
            loadData();
        }
    }
}
