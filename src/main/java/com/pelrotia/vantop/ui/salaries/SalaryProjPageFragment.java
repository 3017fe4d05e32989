/*
 * Shows one project's monthly pay as a pull-to-refresh list of check boxes, with the sum of the
 * checked amounts and a count of checked months. onCreate reads the project map, page number and
 * page count from the arguments. onActivityCreated fills the header, adds the project's "items" to
 * MonthAdapter and calls cacl for the totals. Ticking a row writes "checked" back into that row's
 * map and recomputes the totals. The creator must set onRefreshlistener before onActivityCreated,
 * because it is handed to the pull view there.
 */
package com.pelrotia.vantop.ui.salaries;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SalaryProjPageFragment extends RoboFragment {

    public Map dataMap;
    public int page;
    public int pageCount;
    /**
     * Assigned directly by the creating code rather than through the arguments; onActivityCreated
     * passes it to the pull view.
     */
    public PullToRefreshBase.OnRefreshListener2<ListView> onRefreshlistener;

    @InjectView(R.id.salary_proj_page_name)
    TextView nameTextView;
    @InjectView(R.id.salary_proj_page_num)
    TextView pageNumTextView;
    @InjectView(R.id.salary_proj_page_count)
    TextView pageCountTextView;
    @InjectView(R.id.salary_proj_page_sum)
    TextView sumTextView;
    @InjectView(R.id.salary_proj_page_monthNum)
    TextView numTextView;
    @InjectView(R.id.salary_proj_page_pull)
    PullToRefreshListView pullToRefreshView;
    @Inject
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before this runs, since the bundle is read without a null
        // check.
        Bundle bundle = getArguments();
        dataMap = (Map) bundle.get("dataMap");
        page = bundle.getInt("page");
        pageCount = bundle.getInt("pageCount");
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.salary_project_page, null);
    }

    private MonthAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String name = (String) dataMap.get("label");
        nameTextView.setText(name);
        // The "0" placeholders are replaced by cacl a few lines later.
        sumTextView.setText(getString(R.string.salary_project_sum, "0"));
        numTextView.setText(getString(R.string.salary_project_month_num, "0"));

        pageNumTextView.setText(String.valueOf(page));
        pageCountTextView.setText(String.valueOf(pageCount));

        adapter = new MonthAdapter();
        ListView listView = pullToRefreshView.getRefreshableView();
        pullToRefreshView.setOnRefreshListener(onRefreshlistener);
        listView.setAdapter(adapter);
        // Row maps are added by reference, so the "checked" flags written later live in the same
        // map objects held under the project's "items".
        adapter.dataSource.addAll((List) dataMap.get("items"));
        cacl();
        adapter.notifyDataSetChanged();
    }

    /**
     * Walks every row and sets a missing "checked" to true, so a fresh page counts every month.
     * For checked rows it parses "value" as a float, adds it to the sum and counts the row.
     * Example: rows "100.5" and "200", both checked, give "300.50" and a count of 2. "value" must
     * be a numeric string.
     */
    void cacl() {
        float sum = 0;
        int num = 0;
        for (Map<String, Object> m : adapter.dataSource) {
            Object o = m.get("checked");
            if (o == null) {
                m.put("checked", true);
            }
            boolean checked = (boolean) m.get("checked");
            if (checked) {
                sum += Float.valueOf((String) m.get("value"));
                num++;
            }
        }

        DecimalFormat df = new DecimalFormat("0.00");
        // Passing the float through its string form gives the formatter the float's short decimal
        // text, not its widened binary value: 0.1f becomes 0.1 instead of 0.10000000149….
        String sumStr = df.format(Double.valueOf(String.valueOf(sum)));
        sumTextView.setText(getString(R.string.salary_project_sum, sumStr));
        numTextView.setText(getString(R.string.salary_project_month_num, String.valueOf(num)));
    }

    /**
     * Also serves as the click listener for every row's check box.
     */
    private class MonthAdapter extends DataAdapter<Map<String, Object>> implements View.OnClickListener {

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = null;
            if (convertView != null) {
                itemView = convertView;
            } else {
                itemView = inflater.inflate(R.layout.salary_project_page_item, null);
            }
            assert itemView != null;
            View contentView = itemView.findViewById(R.id.salary_project_page_item);

            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            assert lp != null;
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(lp.width, lp.height);

            if (position == 0) {
                layout.setMargins(0, 0, 0, 0);
            } else {
                layout.setMargins(0, -(int) (2.0f * getResources().getDisplayMetrics().density), 0, 0);
            }

            Map<String, Object> itemMap = dataSource.get(position);
            contentView.setLayoutParams(layout);
            CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.salary_project_page_check);
            // The row position is stored as the tag so onClick can find that row's map.
            checkBox.setTag(position);
            checkBox.setOnClickListener(this);
            // A row with no "checked" key shows as unchecked; once cacl has run, every row has the
            // key.
            boolean checked = false;
            Object o = itemMap.get("checked");
            if (o != null) {
                checked = (boolean) itemMap.get("checked");
            }
            checkBox.setChecked(checked);
            TextView monthView = (TextView) contentView.findViewById(R.id.salary_project_page_month);
            TextView payView = (TextView) contentView.findViewById(R.id.salary_project_page_pay);

            monthView.setText((String) itemMap.get("month"));
            payView.setText((String) itemMap.get("value"));

            return itemView;
        }

        @Override
        public void onClick(View view) {
            if (view instanceof CheckBox) {
                int pos = (int) view.getTag();
                Map<String, Object> itemMap = dataSource.get(pos);
                itemMap.put("checked", ((CheckBox) view).isChecked());
                cacl();
            }
        }
    }

}
