/*
 * Lists help posts in pages from the server, with keyword and date-range search and pull-down and
 * pull-up refresh. onActivityCreated reads the account uid, then builds the views, the adapter and
 * the first load. Visibility drives refresh: when the fragment becomes visible, RefreshData either
 * re-fetches a single post, if the inherited fields id, staffNo, forWardId and position are all
 * set, or reloads the whole list if isRefresh is set. loadData keeps its request in task so a
 * newer load can cancel it, and it pages through nextId and returnId as pull-up and search
 * require.
 */
package com.pelrotia.vantop.ui.help;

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
import com.pelrotia.vantop.adapter.HelpAdapter;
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

public class HelpFragment extends WXEntryFragmentSearch
        implements PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Fixed type argument sent with every helpListInfo request.
     */
    private static final String TYPE = "0";
    /**
     * The list handed to HelpAdapter when it is built. Later changes go through adapter.getData().
     */
    private List<SharedListItem> data;
    HelpAdapter adapter;
    private String uid;
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    private String startDate = "";
    private String endDate = "";
    private String nextId = "1";
    public String returnId = "";
    public String keyword = "";
    /**
     * Set after the first successful load, so later loads run without the progress dialog.
     */
    private boolean isProgress;
    private NetEntityAsyncTask task;
    /**
     * Records that the fragment has already been counted as visible, so a single refresh runs per
     * change to visible.
     */
    protected boolean isVisible;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_share, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserAccount userAccount = controller.account();
        uid = userAccount.uid;
        initView();
        initEvent();
        initData();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a change to visible refreshes. Any other call stops media playback and resets
        // isVisible and isRefresh.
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
        setTitleText(getString(R.string.help));
    }

    private void initEvent() {
        listView.setOnRefreshListener(this);
        data = new ArrayList<>();
        adapter = new HelpAdapter(controller, getActivity(), data, this, null);
        listView.setAdapter(adapter);


    }

    private void initData() {
        keyword = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }


    private void RefreshData() {
        // A single-post refresh needs all four inherited fields, and a position of -1 means none
        // is pending.
        if (id != null && staffNo != null && forWardId != null && position != -1) {
            new NetEntityAsyncTask<Entity>(getActivity()) {

                @Override
                protected Entity doInBackground() throws Exception {
                    return net().helpDetail(id, staffNo, forWardId);
                }


                // Left empty so the background refresh of one post shows no progress dialog.
                @Override
                protected void showProgress() {

                }

                @Override
                protected void success(Entity entity) throws Exception {
                    JSONObject jsonObject = new JSONObject(entity.responce);
                    SharedListItem dataScr = JsonDataFactory.getData(SharedListItem.class,
                            jsonObject.getJSONObject("data"));
                    // Turns prise_list from user objects into their names. Example: two NewUser
                    // entries become a JSON array of their two name strings, the shape the list
                    // items carry.
                    List<NewUser> datas = JsonDataFactory.getDataArray(NewUser.class, dataScr.getJson().getJSONArray("prise_list"));
                    ArrayList<String> users = new ArrayList<>();
                    for (NewUser user : datas) {
                        users.add(user.name);
                    }
                    dataScr.getJson().put("prise_list", new JSONArray(users));
                    // Replaces the post at its list position, then clears the four fields so the
                    // next change to visible does not fetch it again.
                    adapter.getData().set(position, dataScr);
                    adapter.notifyDataSetChanged();
                    id = null;
                    staffNo = null;
                    forWardId = null;
                    position = -1;
                }


            }.execute();
        } else {
            // With no single post pending, the whole list reloads only if isRefresh was set, for
            // example by opening the publish screen in onClick.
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
            public Entity doInBackground() throws Exception {
                // A date field that still holds this fixed literal is sent as empty, meaning no
                // bound.
                if ("\u65e0".equals(startDate)) {
                    startDate = "";
                }
                if ("\u65e0".equals(endDate)) {
                    endDate = "";
                }
                return net().helpListInfo(keyword, startDate, endDate, TYPE, nextId);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }

            @Override
            protected void showProgress() {
                // Shows the dialog only until the first load succeeds.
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
            protected void success(Entity entity) throws Exception {
                isProgress = true;
                JSONObject jsonObject = new JSONObject(entity.responce);
                listView.onRefreshComplete();
                List<SharedListItem> datas = JsonDataFactory.getDataArray(SharedListItem.class, jsonObject.getJSONArray("data"));
                // JSONObject.getString throws when the key is missing, so a reply with no nextId
                // fails in success. An empty value marks the last page and leaves only pull-down
                // enabled.
                returnId = jsonObject.getString("nextId");
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (datas != null) {
                    // Page "1" replaces the posts and later pages append to them.
                    if ("1".equals(nextId))
                        adapter.getData().clear();
                    adapter.getData().addAll(datas);
                    adapter.notifyDataSetChanged();
                    if (adapter.getData().size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.add:
                // Opening the publish screen sets isRefresh so the list reloads when this fragment
                // becomes visible again.
                controller.pushFragment(NewPublishedFragment.create(PublishConstants.PUBLISH_HELP, "", "", "", "", ""));
                isRefresh = true;
                break;
            default:
                super.onClick(v);
        }
    }


    @Override
    public void searchRequest() {
        // Search reads the date bounds and keyword together and restarts at the first page.
        startDate = startTimeView.getText().toString();
        endDate = endTimeView.getText().toString();
        keyword = serchContextView.getText().toString();
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down clears every filter and reloads the first page.
        keyword = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up continues from the last reply's cursor, and only when posts are already listed.
        if (adapter.getData().size() > 0) {
            nextId = returnId;
            loadData();
        }
    }
}
