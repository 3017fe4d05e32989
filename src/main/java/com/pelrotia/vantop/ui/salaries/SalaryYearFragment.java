/*
 * Fills the yearly salary screen from its arguments alone, with no request of its own.
 * onActivityCreated writes the year and total into their format strings, copies the row maps into
 * a private list adapter and attaches it. The adapter then turns each map into one list row by its
 * label and value keys.
 */
package com.pelrotia.vantop.ui.salaries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;

import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The yearly salary report of the "yearNum" argument: the year's sum of each salary item
 * ("dataList", label/value rows) and the year's net pay ("yearlySalaries").
 */
public class SalaryYearFragment extends RoboFragment {

    @InjectView(R.id.year_explain_txt)
    TextView yearExplainTxt;
    @InjectView(R.id.month_list)
    ListView listView;
    @InjectView(R.id.year_total_txt)
    TextView yearTotalTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.salary_year, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Both texts are plain strings from the arguments, placed into the year_income and
        // year_total format strings; an absent key passes null to the format.
        yearExplainTxt.setText(getString(R.string.year_income, bundle.getString("yearNum")));
        yearTotalTxt.setText(getString(R.string.year_total, bundle.getString("yearlySalaries")));
        Adapter adapter = new Adapter();
        List<Map<String, Object>> items = (List<Map<String, Object>>) bundle.getSerializable("dataList");
        // A missing dataList leaves the adapter empty rather than failing, so the list shows no
        // rows.
        if (items != null) {
            adapter.dataSource.addAll(items);
        }
        listView.setAdapter(adapter);
    }

    private class Adapter extends DataAdapter<Map<String, Object>> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in place; a new row is inflated only when the list has
            // none to reuse.
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.salary_year_item, parent, false);
            }
            // Values become text through String.valueOf, so a number shows in its usual form and
            // an absent label or value key shows as the word null.
            Map<String, Object> item = dataSource.get(position);
            ((TextView) convertView.findViewById(R.id.salary_home_item_name)).setText(String.valueOf(item.get("label")));
            ((TextView) convertView.findViewById(R.id.salary_year_value)).setText(String.valueOf(item.get("value")));
            return convertView;
        }
    }
}
