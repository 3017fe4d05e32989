/*
 * Lists leave applications of one vacation type, filtered by a status code, and opens the details
 * of a tapped one. The vacation and status travel in the fragment arguments. Status "0" titles the
 * screen pending, "1" approved and any other value denied, and both values go into the
 * balanceApplies request. The response's "data" list is appended to the adapter, whose rows reuse
 * the applies list item layout. An OnApplyDestroyEvent that carries a task id removes the matching
 * rows.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.Vacation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectView;

public class BalanceRefusedFragment extends ActionBarFragment {

    private Vacation vacation;
    private String status;

    public static BalanceRefusedFragment create(Vacation vacation, String status) {
        Bundle args = new Bundle();
        args.putSerializable("vacation", vacation);
        args.putString("status", status);
        BalanceRefusedFragment fragment = new BalanceRefusedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        vacation = (Vacation) args.getSerializable("vacation");
        status = args.getString("status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.balance_approving);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if ("0".equals(status)) {
            titleView.setText(R.string.pending_approval);
        } else if ("1".equals(status)) {
            titleView.setText(R.string.apply_approved);
        } else {
            titleView.setText(R.string.denied_apply);
        }
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is used as the index into dataSource, so this relies on the adapter
                // reporting each row's position as its id.
                Map<String, String> map = adapter.dataSource.get((int) id);
                controller.pushFragment(ApplyDetailsFragment.create(map.get("task_id")));
            }
        });

        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected void success(Map map) throws Exception {
                // An absent data entry leaves the list empty rather than failing, and rows are
                // appended rather than replaced.
                List<Map<String, String>> applies = (List<Map<String, String>>) map.get("data");
                if (applies != null) {
                    adapter.dataSource.addAll(applies);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().balanceApplies(vacation.code, status);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    @InjectView(R.id.listView)
    ListView listView;

    private Adapter adapter;

    @Override
    public void onDetach() {
        // Stops delivery of destroy events once the fragment leaves its activity, before the base
        // detach runs.
        eventManager.unregisterObserver(this, OnApplyDestroyEvent.class);
        super.onDetach();
    }

    @Inject
    EventManager eventManager;

    /**
     * An explicit iterator lets matching rows be removed during the loop without a
     * ConcurrentModificationException. Every row whose task_id equals the event's is removed, and
     * the list is redrawn after each removal.
     */
    void handleApplyDestroy(@Observes OnApplyDestroyEvent e) {
        for (Iterator<Map<String, String>> iter = adapter.dataSource.iterator(); iter.hasNext(); ) {
            if (iter.next().get("task_id").equals(e.taskId)) {
                iter.remove();
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class Adapter extends DataAdapter<Map<String, String>> {
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppliesAdapter.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.applies_item, null);
                assert convertView != null;
                viewHolder = new AppliesAdapter.ViewHolder(convertView);
                convertView.setTag(viewHolder);
                // The status label is hidden only when a row view is first inflated; recycled
                // views keep it hidden, so the else branch need not reset it.
                viewHolder.statusView.setVisibility(View.GONE);
            } else {
                viewHolder = (AppliesAdapter.ViewHolder) convertView.getTag();
            }
            Map<String, String> map = dataSource.get(position);
            // Joins from, the localized string for to, and to with single spaces.
            String time = map.get("from") + " " + getString(R.string.to) + " " + map.get("to");
            viewHolder.timeView.setText(time);
            // For example, num "1.5" and unit "d" give the vacation description, a space, then
            // "1.5d".
            String desc = vacation.desc + " " + map.get("num") + vacation.unit;
            viewHolder.typeView.setText(desc);
            return convertView;
        }
    }
}
