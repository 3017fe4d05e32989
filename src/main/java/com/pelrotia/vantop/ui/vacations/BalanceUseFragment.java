/*
 * Shows the entries behind one balance figure, either adjustments or the year's usage, for a
 * single vacation type. The isAdjust flag from the arguments picks the title, the request
 * (vacationBalanceAdjust or balanceUse) and whether a footer with the total appears. Success
 * appends the response's "data" list to the adapter and, in usage mode, writes the "sum" with the
 * unit into the footer. Each row shows from, to and the duration with its unit, plus an optional
 * remark, with a divider under every row but the last.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.Vacation;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class BalanceUseFragment extends ActionBarFragment {

    private Vacation vacation;
    /**
     * true for adjustments, false for yearly usage; BalanceFragment passes it according to the
     * tapped row.
     */
    private boolean isAdjust;

    public static BalanceUseFragment create(Vacation vacation, boolean isAdjust) {
        Bundle args = new Bundle();
        args.putSerializable("vacation", vacation);
        args.putBoolean("isAdjust", isAdjust);
        BalanceUseFragment fragment = new BalanceUseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        vacation = (Vacation) args.getSerializable("vacation");
        isAdjust = args.getBoolean("isAdjust");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.balance_use);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(isAdjust ? R.string.adjustments : R.string.year_used);
        headerTypeView.setText(vacation.desc);

        if (!isAdjust) {
            // The footer is added before setAdapter, which older ListView versions require for
            // header and footer views.
            View footerView = getLayoutInflater(null).inflate(R.layout.balance_use_footer, null);
            footerDurationView = (TextView) footerView.findViewById(R.id.useFooterDurationView);
            listView.addFooterView(footerView);
        }

        adapter = new Adapter();
        listView.setAdapter(adapter);

        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected void success(Map map) throws Exception {
                List<Map> datas = (List<Map>) map.get("data");
                // Only usage mode has a footer; in adjust mode footerDurationView stays null, so
                // this guard is needed before writing the sum.
                if (!isAdjust) {
                    String sum = (String) map.get("sum");
                    footerDurationView.setText(sum + vacation.unit);
                }
                if (datas != null) {
                    adapter.dataSource.addAll(datas);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                // The same flag that chose the title and footer chooses the request, so the list
                // and its total always come from the same source.
                return isAdjust ?
                        net().vacationBalanceAdjust(vacation.code) :
                        net().balanceUse(vacation.code);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    @InjectView(R.id.headerTypeView)
    TextView headerTypeView;
    @InjectView(R.id.listView)
    ListView listView;

    private Adapter adapter;

    private class Adapter extends DataAdapter<Map> {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.balance_use_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Map map = dataSource.get(position);
            viewHolder.beginTimeView.setText((String) map.get("from"));
            viewHolder.endTimeView.setText((String) map.get("to"));
            // num is concatenated rather than cast to String, so any value type in the map
            // displays.
            viewHolder.durationView.setText(map.get("num") + vacation.unit);
            String remark = (String) map.get("remark");
            viewHolder.remarkView.setText(remark);

            View pview = (View) viewHolder.remarkView.getParent();
            // The remark's whole parent row collapses when the remark is empty, so no blank line
            // is left in the item.
            pview.setVisibility(Strings.isEmpty(remark) ? View.GONE : View.VISIBLE);

            // Hides the divider under the last row: with 3 rows, position 2 equals getCount() - 1
            // and is set to GONE. Visibility is set both ways because recycled views keep the
            // previous row's state.
            viewHolder.lineView.setVisibility(getCount() - 1 == position ? View.GONE : View.VISIBLE);

            return convertView;
        }

        public class ViewHolder {
            public final TextView beginTimeView;
            public final TextView endTimeView;
            public final TextView durationView;
            public final TextView remarkView;
            public final View lineView;
            /**
             * Kept alongside the child views, although getView does not read it.
             */
            public final View root;

            public ViewHolder(View root) {
                beginTimeView = (TextView) root.findViewById(R.id.beginTimeView);
                endTimeView = (TextView) root.findViewById(R.id.endTimeView);
                durationView = (TextView) root.findViewById(R.id.durationView);
                remarkView = (TextView) root.findViewById(R.id.remarkView);
                lineView = root.findViewById(R.id.lineView);
                this.root = root;
            }
        }
    }

    /**
     * Assigned only in usage mode, when the footer is inflated in onActivityCreated.
     */
    TextView footerDurationView;
}
