/*
 * Shows a paged, pull-to-refresh list of shared items fetched through net().shareListInfo, with an
 * empty-state view when the list ends up empty. loadData fetches one page keyed by nextId; "1"
 * clears the list first, and the response's nextId is kept in returnId, which pull-up uses to
 * fetch the following page. When the fragment becomes visible, RefreshData either reloads one
 * edited item in place, using the pending id, staffNo, forWardId and position, or reloads from
 * page one if isRefresh is set.
 */
package com.pelrotia.vantop.ui.settings;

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
import com.pelrotia.vantop.common.wxapi.WXEntryFragment;
import com.pelrotia.vantop.models.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class  ShareCollectionFragment extends WXEntryFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Set when a visible hint triggers RefreshData and cleared by the next hint call that does
     * not.
     */
    protected boolean isVisible;
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private View contentView;

    private List<SharedListItem> data;
    SharedAdapter adapter;

    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;

    /**
     * Both dates are reset to "" inside doInBackground before each request, so the list request
     * always sends empty dates.
     */
    private String startDate = "";
    private String endDate = "";
    private static final String TYPE = "1";
    /**
     * Page cursor sent with each request; "1" means the first page and makes success clear the
     * existing items.
     */
    private String nextId = "1";
    /**
     * Set by the first successful load, so later loads such as pulls skip the progress indicator.
     */
    private boolean isProgress;
    /**
     * The nextId of the latest response; an empty value means no further page.
     */
    public String returnId = "";
    /**
     * Read when each request runs, so a value set before a load filters that load.
     */
    public String keyword = "";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = createContentView(R.layout.fragment_share_collection);
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initEvent();
        initData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only when a visible hint arrives while isVisible is false; any other call, a
        // second visible hint included, clears isVisible and isRefresh.
        if (this.getUserVisibleHint() && !isVisible) {
            RefreshData();
            isVisible = true;
        } else {
            isVisible = false;
            isRefresh = false;
        }
    }

    private void initView(){
        titleView.setText(R.string.share_collection);
    }

    private void initEvent(){
        listView.setOnRefreshListener(this);
        data = new ArrayList<>();
        adapter = new SharedAdapter(controller, getActivity(), data,null,this);
        listView.setAdapter(adapter);
    }

    private void initData() {
        nextId = "1";
        loadData();
    }

    // Reloads a single edited item if one is pending, otherwise refreshes the whole list when requested
    private void RefreshData() {
        // The single-item path needs all three ids set and a position other than -1; otherwise the
        // full reload runs only when isRefresh is true, and nothing happens when neither holds.
        if (id != null && staffNo != null && forWardId != null && position != -1) {
            new NetEntityAsyncTask<Entity>(getActivity()) {
                @Override
                protected Entity doInBackground() throws Exception {
                    return net().shareDetail(id, staffNo, forWardId);
                }

                @Override
                protected void showProgress() {

                }

                @Override
                protected void success(Entity entity) throws Exception {
                    JSONObject jsonObject = new JSONObject(entity.responce);
                    SharedListItem dataScr = (SharedListItem) JsonDataFactory.getData(SharedListItem.class, jsonObject.getJSONObject("data"));
                    // prise_list arrives as an array of user objects and is rewritten to hold only
                    // their names, e.g. two users become an array of two name strings.
                    List<NewUser> users = JsonDataFactory.getDataArray(NewUser.class, dataScr.getJson().getJSONArray("prise_list"));
                    ArrayList<String> names = new ArrayList<>();
                    for (NewUser user : users) {
                        names.add(user.name);
                    }
                    dataScr.getJson().put("prise_list", new JSONArray(names));
                    // The fresh item replaces the old one at the stored position, then the pending
                    // fields are cleared so the next visible hint does not fetch it again.
                    adapter.getData().set(position, dataScr);
                    adapter.notifyDataSetChanged();
                    id = null;
                    staffNo = null;
                    forWardId = null;
                    position = -1;
                }
            }.execute();
        } else if (isRefresh) {
            initData();
        }
    }


    private void loadData() {
        new NetEntityAsyncTask<Entity>(getActivity()) {
            @Override
            protected void success(Entity entity) throws Exception {
                isProgress = true;
                JSONObject jsonObject = new JSONObject(entity.responce);

                // The pull indicator is stopped before parsing; onFinally stops it again, also on
                // a failure.
                listView.onRefreshComplete();

                List<SharedListItem> shareItems = JsonDataFactory.getDataArray(SharedListItem.class, jsonObject.getJSONArray("data"));

                // getString fails when the response has no nextId key, ending success before the
                // list changes; an empty value limits the list to pull-down, so onPullUpToRefresh
                // cannot fire, and any other value enables both directions.
                returnId = jsonObject.getString("nextId");
                listView.setMode(Strings.isEmpty(returnId) ?
                        PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (shareItems != null) {
                    // Pull-down sets nextId to "1", so the list is cleared and replaced; pull-up
                    // sets nextId to returnId, so the new items are appended after the current
                    // ones.
                    if ("1".equals(nextId)) {
                        adapter.getData().clear();
                    }

                    adapter.getData().addAll(shareItems);
                    adapter.notifyDataSetChanged();

                    // The empty-state view follows the list size after the merge; when shareItems
                    // is null neither the list nor this view changes.
                    if (adapter.getData().size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public Entity doInBackground() throws Exception {
                startDate = "";
                endDate = "";
                return net().shareListInfo(keyword, startDate, endDate, TYPE, nextId);
            }

            @Override
            protected void showProgress() {
                // Only loads before the first success show the base class progress indicator.
                if (!isProgress) {
                    super.showProgress();
                }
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
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
        super.onClick(v);
    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up does nothing on an empty list; otherwise it requests the page named by the last
        // response's nextId.
        if (adapter.getData().size() > 0) {
            nextId = returnId;
            loadData();
        }
    }
}
