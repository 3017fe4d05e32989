/*
 * Shows one day's clock-in detail, fetched from the server by staff number, date and shift code.
 * create packs those three into the fragment's arguments; onActivityCreated sets the title, wires
 * the sign card row and calls loadData. That method's task calls clockDetail off the UI thread and
 * hands the reply's "data" map to show. show fills the text views from that map's keys, adds one
 * blue label per punch to the flow layout, and shows the status and sign card rows only when the
 * exceptions list has entries.
 */
package com.pelrotia.vantop.ui.clockin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.ui.signcard.SigncardCreateActivity;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * One day's clock-in result: the shift, the in and out times, every punch of the day and what
 * was wrong with them; a day with an exception offers the sign card application.
 */
public class ClockinDetailFragment extends ActionBarFragment {
    /**
     * Argument keys written by create and read back by loadData, so both sides must use the same
     * strings.
     */
    private static final String STAFF_NO = "staffNo", DATE = "date", SHIFT_CODE = "shiftCode";

    @InjectView(R.id.date_txt)
    TextView dateTxt;
    @InjectView(R.id.type_txt)
    TextView typeTxt;
    @InjectView(R.id.inTime_txt)
    TextView inTimeTxt;
    @InjectView(R.id.outTime_txt)
    TextView outTimeTxt;
    @InjectView(R.id.mid_ll)
    View midLl;
    @InjectView(R.id.inTime_mid_txt)
    TextView inTimeMidTxt;
    @InjectView(R.id.outTime_mid_txt)
    TextView outTimeMidTxt;
    @InjectView(R.id.punchCard_record_fl)
    FlowLayout punchRecords;
    @InjectView(R.id.clockin_status_ll)
    View statusLl;
    @InjectView(R.id.exception_explain_txt)
    TextView exceptionTxt;
    @InjectView(R.id.signcard_apply_rl)
    View signcardApplyRl;

    public static ClockinDetailFragment create(String staffNo, String date, String shiftCode) {
        ClockinDetailFragment fragment = new ClockinDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(STAFF_NO, staffNo);
        bundle.putString(DATE, date);
        bundle.putString(SHIFT_CODE, shiftCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_clockin_detail);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.clockin_detail);
        signcardApplyRl.setOnClickListener(this);
        loadData();
    }

    private void loadData() {
        final Bundle args = getArguments();
        // The reply is read as a map; success expects the day under its "data" key and passes that
        // map to show.
        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected Map doInBackground() throws Exception {
                return net().clockDetail(args.getString(STAFF_NO), args.getString(DATE), args.getString(SHIFT_CODE));
            }

            @Override
            protected void success(Map map) throws Exception {
                show((Map<String, Object>) map.get("data"));
            }
        }.execute();
    }

    private void show(Map<String, Object> day) {
        // The cast makes the first operand a String, so + joins the two values as text; the date
        // and weekday are joined with no space between them.
        dateTxt.setText((String) day.get("date") + day.get("week"));
        // A key missing from the map comes out as the text "null", because concatenation prints a
        // null value that way.
        typeTxt.setText(day.get("shiftName") + " " + day.get("shiftTime"));
        inTimeTxt.setText(getString(R.string.in_time) + ": " + day.get("inTime"));
        outTimeTxt.setText(getString(R.string.out_time) + ": " + day.get("outTime"));
        // As in the list: the middle punches exist only for shifts of four punches.
        if ("4".equals(day.get("timeNum"))) {
            midLl.setVisibility(View.VISIBLE);
            inTimeMidTxt.setText(getString(R.string.in_time_mid) + ": " + day.get("inTimeMid"));
            outTimeMidTxt.setText(getString(R.string.out_time_mid) + ": " + day.get("outTimeMid"));
        } else {
            midLl.setVisibility(View.GONE);
        }
        // Cleared first so that a second call does not add to the labels of an earlier one.
        punchRecords.removeAllViews();
        for (String time : (List<String>) day.get("punches")) {
            TextView punch = new TextView(getActivity());
            punch.setText(time);
            punch.setTextColor(getResources().getColor(R.color.blue));
            // 16 is converted to pixels by controller and gives each punch label right-hand
            // spacing from the next.
            punch.setPadding(0, 0, controller.getPixels(16), 0);
            punchRecords.addView(punch);
        }
        // The exceptions list must be present. An empty list hides both the status row and the
        // sign card row and leaves the text empty; a list of ["a","b"] shows as two lines.
        List<String> exceptions = (List<String>) day.get("exceptions");
        statusLl.setVisibility(exceptions.isEmpty() ? View.GONE : View.VISIBLE);
        signcardApplyRl.setVisibility(exceptions.isEmpty() ? View.GONE : View.VISIBLE);
        exceptionTxt.setText(TextUtils.join("\n", exceptions));
    }

    @Override
    public void onClick(View view) {
        // Opens the sign card form without passing the day; any other click goes to the base
        // class.
        if (view == signcardApplyRl) {
            // A missed punch is made good with a sign card.
            startActivity(new Intent(getActivity(), SigncardCreateActivity.class));
        } else {
            super.onClick(view);
        }
    }
}
