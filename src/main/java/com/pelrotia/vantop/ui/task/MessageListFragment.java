/*
 * Shows the message list on the task screen's second tab, paged by a server cursor and with a way
 * to delete each row. initData loads the first unfiltered page. Pull-down and searchRequest reset
 * the cursor to "1", and pull-up continues from returnId. loadData calls taskList and merges the
 * rows into TaskAdapter. A row can be deleted from a long-press dialog or a swipe menu, and both
 * routes call delMessage. delMessage deletes the row on the server, drops its map from the
 * adapter, and then calls requestApprovalPerm on HomeActivity.
 */
package com.pelrotia.vantop.ui.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.TaskAdapter;
import com.pelrotia.vantop.base.LazyLoadFragment;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.utils.Utils;
import com.pelrotia.vantop.view.swipemenu.PullToRefreshSwipeMenuListView;
import com.pelrotia.vantop.view.swipemenu.SwipeMenu;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuCreator;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuItem;
import com.pelrotia.vantop.view.swipemenu.SwipeMenuListView;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class MessageListFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2 {
    @InjectView(R.id.listView)
    PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    public String keyword = "";
    private String startDate = "";
    private String endDate = "";
    /**
     * "1" means first page. The success step clears the list before adding rows for it.
     */
    private String nextId = "1";
    /**
     * Next-page cursor from the last response. When it is empty, pull-up is turned off.
     */
    public String returnId = "";
    private TaskAdapter adapter;
    /**
     * Fixed status argument passed to taskList on every load.
     */
    private static final String STATUS = "1";

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_messagelist;
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void initData() {
        // All filters are cleared so the first load is unfiltered.
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        loadData();
    }


    @Override
    protected void initEvent() {
        listView.setOnRefreshListener(this);
        // The string argument tells the adapter which list it serves.
        adapter = new TaskAdapter(getActivity(), controller, "MessageListFragment");
        listView.setAdapter(adapter);

        // Swipe menus for every row are built by creator, declared below.
        listView.getRefreshableView().setMenuCreator(creator);
        listView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                // The dialog is themed with DialogItemLargeFont by wrapping the activity context.
                final ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(), R.style.DialogItemLargeFont);

                AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                        .setTitle(getActivity().getString(R.string.todo_task_msg))
                        .setItems(new String[]{getActivity().getString(R.string.delete_message)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The dialog has a single item, so which 0 is "delete message".
                                switch (which) {
                                    case 0:
                                        // The row's id indexes dataSource here. The map object
                                        // itself is also passed, so delMessage removes that entry
                                        // by value.
                                        delMessage((int) id, adapter.dataSource.get((int) id));
                                        dialogInterface.dismiss();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }).show();
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        });
        listView.getRefreshableView().setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item, the delete button that creator adds.
                switch (index) {
                    case 0:
                        // Here the swipe position, not an id, picks the row's map.
                        delMessage(position, adapter.dataSource.get(position));

                        break;
                }
                return false;
            }
        });
    }

    /**
     * Gives each row one delete item: a pure red (255, 0, 0) background, width 90 passed through
     * Utils.dp2px, and the delete title in white at size 18.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getActivity());
            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0x0,
                    0x0)));
            // set item width
            deleteItem.setWidth(Utils.dp2px(getActivity(), 90));
            deleteItem.setTitle(getString(R.string.delete));
            deleteItem.setTitleSize(18);
            deleteItem.setTitleColor(Color.WHITE);

            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };


    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void searchRequest(String str, String startTime, String endTime) {
        startDate = startTime;
        endDate = endTime;
        nextId = "1";
        keyword = str;
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down drops any search filters as well as reloading the first page.
        startDate = "";
        endDate = "";
        nextId = "1";
        keyword = "";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pull-up needs at least one loaded row before it uses the saved cursor.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }


    /**
     * Deletes on the server, then removes the row's map locally without reloading. Afterwards the
     * HomeActivity cast requires that the controller's activity is a HomeActivity.
     */
    private void delMessage(final int position, final Map map) {
        new NetEntityAsyncTask<Entity>(getActivity()) {

            protected void success(Entity result) throws Exception {
                // Shows the server's _msg text from the returned Entity.
                Toast.makeText(context, result._msg, Toast.LENGTH_SHORT).show();
                // Removal is by value, so if two rows have equal maps, the first of them is
                // removed.
                adapter.dataSource.remove(map);
                adapter.notifyDataSetChanged();
                ((HomeActivity) controller.getActivity()).requestApprovalPerm();
            }

            @Override
            protected Entity doInBackground() throws Exception {
                // The row map must hold the staffNo and taskNo keys. They identify the task to
                // delete.
                return net().taskDelete((String) map.get("staffNo"), (String) map.get("taskNo"));
            }
        }.execute();
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            protected void success(Map<String, Object> result) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, String>> data = (List<Map<String, String>>) result.get("data");
                returnId = (String) result.get("nextId");
                // An empty cursor limits the list to pull-down, and a present cursor also enables
                // pull-up paging.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (data != null) {
                    // A first-page load replaces the rows, and later cursors append to them.
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(data);
                    adapter.notifyDataSetChanged();
                    // Shows the empty layout when the list ends up with no rows. A null data entry
                    // leaves everything as it was.
                    if (data != null && adapter.dataSource.size() == 0) {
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
                // Sends the current filters and cursor. "无" dates have already been turned into
                // empty strings above.
                return net().taskList(startDate, endDate, nextId, keyword, STATUS);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs on failure too, so the pull indicator never stays spinning.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

}
