/*
 * Shows salary data as an expandable list with one group per month and one row per labeled value
 * under it. onActivityCreated reads a serialized map and an expand flag from the fragment's
 * arguments and attaches the adapter. setDataMap then flattens the map's "data" list into the
 * parallel groupData and data lists, which the inner adapter reads by position. The adapter must
 * exist before setDataMap runs, because that method notifies it. When no month is loaded, a short
 * toast says there is no current data.
 */
package com.pelrotia.vantop.ui.salaries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SalaryHomeFragment extends RoboFragment {

    /**
     * Set from the "isExpand" argument, false when absent; when true, setDataMap opens the first
     * month group after loading.
     */
    private boolean isExpand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @InjectView(R.id.salary_home_list)
    ExpandableListView expandableListView;
    @Inject
    LayoutInflater inflater;

    /**
     * groupData and data are kept parallel: index i of groupData is a month label, and index i of
     * data is that month's list of label/value maps. The adapter's group and child lookups rely on
     * both lists having the same size.
     */
    private List<String> groupData = new ArrayList<>();
    private List<List<Map<String, Object>>> data = new ArrayList<>(0);
    private ExpandableAdapter adapter;

    /**
     * Each entry of map's "data" list adds its "month" string as a group and its "items" list as
     * that group's children. If "data" is missing, both lists stay empty. For example, a "data"
     * list with two entries gives two groups, and group 0 holds the first entry's items.
     */
    private void setDataMap(Map map) {
        // Clearing first makes a second call replace the contents rather than append to them.
        groupData.clear();
        data.clear();
        List<Map<String, Object>> items = (List) map.get("data");
        if (items != null) {
            for (Map<String, Object> item : items) {
                groupData.add((String) item.get("month"));
                // The items list is stored by reference, so the adapter reads the argument map's
                // own lists.
                data.add((List) item.get("items"));
            }
        }

        // The view is notified before expanding, so the list knows the new group count before
        // group 0 is opened.
        adapter.notifyDataSetChanged();
        // The size check keeps expandGroup(0) from running on an empty list.
        if (isExpand && groupData.size() > 0) {
            expandableListView.expandGroup(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Map dataMap = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            dataMap = (Map) bundle.getSerializable("dataMap");
            isExpand = bundle.getBoolean("isExpand", false);
        }

        // The adapter has to be created here, before setDataMap, because setDataMap calls
        // notifyDataSetChanged on it.
        adapter = new ExpandableAdapter();
        expandableListView.setAdapter(adapter);
        if (dataMap != null) {
            setDataMap(dataMap);
        }

        // This also covers arguments without a map, and a map whose "data" list is absent or
        // empty.
        if (groupData.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_current_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.salary_home, null);
    }

    /**
     * Reads the enclosing fragment's groupData and data directly, so each bind reflects the latest
     * setDataMap. No row is selectable.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        class ChildViewHolder {
            TextView nameView;
            TextView valueView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View itemView = null;
            ChildViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ChildViewHolder();
                itemView = inflater.inflate(R.layout.salary_home_item, null);

                assert itemView != null;
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.salary_home_item_name);
                viewHolder.valueView = (TextView) itemView.findViewById(R.id.salary_home_item_value);

                itemView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (ChildViewHolder) (itemView.getTag());
            }

            Map<String, Object> map = data.get(groupPosition).get(childPosition);
            viewHolder.nameView.setText((String) map.get("label"));
            viewHolder.valueView.setText(String.valueOf(map.get("value")));

            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return data.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        class GroupViewHolder {
            View bgView;
            TextView textView;
            View contentView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View itemView = null;
            GroupViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new GroupViewHolder();
                itemView = inflater.inflate(R.layout.salary_home_group, null);

                assert itemView != null;
                viewHolder.contentView = itemView.findViewById(R.id.salary_group_item);
                viewHolder.bgView = itemView.findViewById(R.id.salary_group_item_bg);
                viewHolder.textView = (TextView) itemView.findViewById(R.id.salary_group_item_text);

                itemView.setTag(viewHolder);
            } else {
                itemView = convertView;
                viewHolder = (GroupViewHolder) (itemView.getTag());
            }

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.contentView.getLayoutParams();
            float d = getResources().getDisplayMetrics().density;
            assert lp != null;
            if (groupPosition == 0) {
                lp.setMargins(lp.leftMargin, (int) (d * 50), lp.rightMargin, lp.bottomMargin);
            } else {
                lp.setMargins(lp.leftMargin, (int) (d * 15), lp.rightMargin, lp.bottomMargin);
            }

            viewHolder.contentView.setLayoutParams(lp);

            viewHolder.textView.setText(groupData.get(groupPosition));
            // The right-hand arrow drawable switches with isExpanded, so it follows the group's
            // open state.
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(isExpanded ? R.drawable.wg_gz_next_bottom : R.drawable.wg_gz_next), null);
            // Bar colors by position: 0 and 3 are green, 1 and 4 are yellow, and 2 and every
            // position from 5 on are red.
            switch (groupPosition) {
                case 0:
                case 3:
                    viewHolder.bgView.setBackgroundResource(R.drawable.green_bar);
                    break;
                case 1:
                case 4:
                    viewHolder.bgView.setBackgroundResource(R.drawable.yellow_bar);
                    break;
                default:
                    viewHolder.bgView.setBackgroundResource(R.drawable.red_bar);
                    break;
            }

            return itemView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

}
