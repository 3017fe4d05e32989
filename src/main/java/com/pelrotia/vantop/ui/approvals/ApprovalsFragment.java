/*
 * Shows a paged, pull-to-refresh list of approval requests, switched between pending and approved
 * by a popup menu on the action-bar button. filterQuery empties the list and calls
 * onPullDownToRefresh, which clears the paging cursor. onPullUpToRefresh sets the cursor from the
 * last row. Both then call loadData, which fetches one page for the current filter and cursor and
 * either replaces or appends rows. Tapping a row opens its details and passes this fragment as the
 * ApprovalsListener, whose onApproval drops the matching row.
 */
package com.pelrotia.vantop.ui.approvals;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.PickerController;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContextScopedProvider;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class ApprovalsFragment extends ActionBarFragment implements ApprovalsListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.actionbar_right)
    Button rightButton;
    private Adapter adapter;

    /**
     * Current filter: false asks for pending requests, true for approved ones; only filterQuery
     * sets it.
     */
    private boolean approved;
    /**
     * Paging cursor sent with each load: task_id and staff_no of the last row shown, or empty
     * strings for the first page.
     */
    private String lastTaskId;
    private String lastStaffNo;
    /**
     * The load in flight, kept so that a new load can cancel it.
     */
    private NetMapAsyncTask task;

    @Inject
    ContextScopedProvider<PickerController> pickerProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.approvals);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        controller.textViewRightDrawable(rightButton, R.drawable.gzz_right_menu_btn);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The id is used as the index into dataSource, so the adapter's item id must equal
                // the row position; rows whose id is -1 are skipped.
                if (id > -1) {
                    Map<String, String> approval = adapter.dataSource.get((int) id);
                    controller.pushFragment(ApprovalDetailsFragment.create(approval.get("task_id"), approval.get("staff_no"), ApprovalsFragment.this));
                }
            }
        });

        // The first load goes through filterQuery.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs about 100 ms after posting and starts the screen on the pending filter.
                filterQuery(false);
            }
        }, 100);
    }

    private void loadData() {
        // A new load drops the one in flight, whose reply belongs to the previous query or page.
        if (task != null) {
            task.cancel();
        }
        (task = new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            // Left empty; the pull-to-refresh indicator is the progress shown for this list.
            @Override
            protected void showProgress() {
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Ends the refresh indicator before the base class's final step; success ends it
                // too.
                listView.onRefreshComplete();
                super.onFinally();
            }

            @Override
            protected void success(Map map) throws Exception {
                listView.onRefreshComplete();
                List<Map<String, String>> approvals = (List<Map<String, String>>) map.get("data");
                boolean hasMore = (boolean) map.get("hasMore");

                // With no more pages, only pull-down (reload) stays enabled; with more, BOTH also
                // lets a pull-up fetch the next page.
                listView.setMode(!hasMore ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                // A reply with no data list leaves the rows as they are.
                if (approvals != null) {
                    // An empty cursor means a first-page load, so old rows are replaced; otherwise
                    // the page is appended, e.g. 20 rows plus a 20-row page give 40.
                    if (Strings.isEmpty(lastTaskId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(approvals);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                // Sends the filter plus the cursor pair; empty strings ask for the first page.
                return net().approvals(approved, lastTaskId, lastStaffNo);
            }

        }).execute();
    }

    /**
     * The list is emptied at once so rows from the other filter never show while the new ones
     * load.
     */
    private void filterQuery(boolean approved) {
        adapter.dataSource.clear();
        adapter.notifyDataSetChanged();

        this.approved = approved;
        titleView.setText(approved ? R.string.approved_apply : R.string.approvaling_apply);

        // Pull-up stays off until a reply reports hasMore.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setRefreshing(true);
        // Starts the load directly; loadData cancels any earlier task, so only the latest reply
        // fills the list.
        onPullDownToRefresh(listView);
    }

    @Override
    public void onClick(View view) {
        if (view == rightButton) {
            menuShow();
        } else
            super.onClick(view);
    }

    /**
     * Gravity.RIGHT is used instead of END, so the RTL lint warning is suppressed.
     */
    @SuppressLint("RtlHardcoded")
    private void menuShow() {
        final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.approvals_menu);
        View contentView = popup.getContentView();

        contentView.findViewById(R.id.approvalingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each choice reloads from the first page under its filter, then closes the menu.
                filterQuery(false);
                popup.dismiss();
            }
        });

        contentView.findViewById(R.id.approvedButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterQuery(true);
                popup.dismiss();
            }
        });

        // Places the popup below the button: its height plus getPixels(18) down from the top, and
        // getPixels(10) in from the right edge.
        int yOffset = rightButton.getHeight() + controller.getPixels(18);
        popup.showAtLocation(getView(), Gravity.RIGHT | Gravity.TOP, controller.getPixels(10), yOffset);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Clearing the cursor makes success replace the list instead of appending to it.
        lastTaskId = "";
        lastStaffNo = "";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Next page starts after the last loaded item
        if(adapter.dataSource.size() > 0){
            Map<String,String> map = adapter.dataSource.get(adapter.dataSource.size() - 1);
            lastTaskId = map.get("task_id");
            lastStaffNo = map.get("staff_no");
            loadData();
        }
    }

    private class Adapter extends DataAdapter<Map<String, String>> {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflated rows are reused, and their ViewHolder is kept in the view tag so child
            // lookups happen once per row view.
            if (convertView == null) {
                // Inflated with no parent, which is why the InflateParams lint check is
                // suppressed.
                convertView = getLayoutInflater(null).inflate(R.layout.approvals_item, null);
                assert convertView != null;
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = dataSource.get(position);
            viewHolder.nameView.setText(map.get("staff_name"));
            viewHolder.typeView.setText(map.get("desc"));
            // Joins start and end with the localized "to" string; a missing key shows as the text
            // null.
            String time = map.get("from") + getString(R.string.to) + map.get("to");
            viewHolder.applyTimeView.setText(time);
            // Amount and unit are joined by a space, e.g. "2" and "day" give "2 day".
            viewHolder.durationView.setText(map.get("num") + " " + map.get("unit"));
            viewHolder.timeView.setText(map.get("created_at"));
            return convertView;
        }

        public class ViewHolder {
            TextView nameView;
            TextView typeView;
            TextView timeView;
            TextView durationView;
            TextView applyTimeView;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.nameView);
                typeView = (TextView) view.findViewById(R.id.typeView);
                timeView = (TextView) view.findViewById(R.id.timeView);
                durationView = (TextView) view.findViewById(R.id.durationView);
                applyTimeView = (TextView) view.findViewById(R.id.applyTimeView);
            }
        }
    }

    /**
     * Removes only the first row whose task_id and staff_no both match; the list is left unchanged
     * when nothing matches.
     */
    @Override
    public void onApproval(String taskId, String staffNo) {
        for (Iterator<Map<String, String>> iter = adapter.dataSource.iterator(); iter.hasNext(); ) {
            Map<String, String> map = iter.next();
            if (map.get("task_id").equals(taskId) && map.get("staff_no").equals(staffNo)) {
                // Removal goes through the iterator so the loop does not hit a
                // concurrent-modification error, and break stops the loop right after the change.
                iter.remove();
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
