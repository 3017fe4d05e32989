/*
 * Shows search results passed in the "data" argument as one flat list: all staff first, then all
 * units. Each result is wrapped in a map whose "value" holds the object, and the first entry of
 * each group also carries a "header" marker. The adapter uses that marker to show a group heading.
 * Tapping a staff row opens the profile, and tapping a unit loads OrgDetailsFragment into the
 * org_details_container slot.
 */
package com.pelrotia.vantop.ui.organizations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Org;
import com.pelrotia.vantop.models.OrgData;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.HashMap;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class OrgSearchFragment extends RoboFragment {

    @InjectView(R.id.org_search_list)
    ListView listView;

    @Inject
    Controller controller;

    private Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.org_search, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Since this list adds no header view, pos is the index into dataSource.
                Object item = adapter.dataSource.get(pos).get("value");
                if (item instanceof Staff) {
                    Staff staff = (Staff) item;
                    controller.pushFragment(ProfileFragment.newInstance("org", staff.id));
                } else if (item instanceof Org) {
                    Org org = (Org) item;
                    // Replaces the content of the container with details for the unit;
                    // OrgDetailsFragment reads it from its "org" argument.
                    controller.ftFadeAnimations().replace(R.id.org_details_container, OrgDetailsFragment.newInstance(org)).commit();
                }
            }
        });

        // The fragment needs an arguments bundle; with no "data" entry the list stays empty. For
        // example, 2 staff and 3 units give 5 rows, and rows 0 and 2 carry headers.
        adapter.dataSource.clear();
        OrgData orgData = (OrgData) getArguments().get("data");
        if (orgData != null) {
            if (orgData.staffs != null) {
                for (int i = 0, size = orgData.staffs.size(); i < size; i++) {
                    Staff staff = orgData.staffs.get(i);
                    Map<String, Object> itemMap = new HashMap<String, Object>(1);
                    itemMap.put("value", staff);
                    if (i == 0) {
                        itemMap.put("header", "staff");
                    }
                    adapter.dataSource.add(itemMap);
                }
            }
            if (orgData.nodes != null) {
                for (int i = 0, size = orgData.nodes.size(); i < size; i++) {
                    Org org = orgData.nodes.get(i);
                    Map<String, Object> itemMap = new HashMap<String, Object>(1);
                    itemMap.put("value", org);
                    if (i == 0) {
                        itemMap.put("header", "org");
                    }
                    adapter.dataSource.add(itemMap);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private class Adapter extends DataAdapter<Map<String, Object>> {

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Map<String, Object> itemMap = dataSource.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater(null).inflate(R.layout.org_search_list_item, null);
                assert convertView != null;
                viewHolder.header = convertView.findViewById(R.id.org_search_list_item_header);
                viewHolder.headerImage = (ImageView) convertView.findViewById(R.id.org_search_list_i_h_iv);
                viewHolder.nameLabel = (TextView) convertView.findViewById(R.id.org_details_list_item_name);
                viewHolder.companyLabel = (TextView) convertView.findViewById(R.id.org_details_list_item_companyName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The heading is shown only on rows with a marker and hidden on all others. Because
            // recycled views keep their last visibility, the GONE branch is needed.
            if ("staff".equals(itemMap.get("header"))) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.headerImage.setImageResource(R.drawable.wg_xx_left_icon_3);
            } else if ("org".equals(itemMap.get("header"))) {
                viewHolder.header.setVisibility(View.VISIBLE);
                viewHolder.headerImage.setImageResource(R.drawable.wg_xx_left_icon_2);
            } else {
                viewHolder.header.setVisibility(View.GONE);
            }

            Object item = itemMap.get("value");
            // The two labels show nick and post for staff, and label and company for a unit.
            if (item instanceof Staff) {
                Staff staff = (Staff) item;
                viewHolder.nameLabel.setText(staff.nick);
                viewHolder.companyLabel.setText(staff.post);
            } else if (item instanceof Org) {
                Org org = (Org) item;
                viewHolder.nameLabel.setText(org.label);
                viewHolder.companyLabel.setText(org.company);
            }
            return convertView;
        }

        class ViewHolder {
            View header;
            ImageView headerImage;
            TextView nameLabel;
            TextView companyLabel;
        }
    }
}
