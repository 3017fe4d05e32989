/*
 * Shows the leave balance summary for one vacation type and lets the user drill into the figures
 * behind it. The Vacation given to create travels in the fragment arguments and is read back in
 * onCreate. It supplies the code for the balance request and the description and unit for the
 * labels. Once the activity exists, a NetMapAsyncTask fetches a string map for that code, and
 * success writes each value into its TextView. The rows holding the figures get this fragment as
 * click listener only after the data arrives, and onClick maps each row to the list or apply
 * screen it opens.
 */
package com.pelrotia.vantop.ui.vacations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Vacation;

import java.util.Map;

import roboguice.inject.InjectView;

public class BalanceFragment extends ActionBarFragment {

    /**
     * Restored from the arguments in onCreate, so it is set before onActivityCreated and the
     * network task read it.
     */
    private Vacation vacation;

    /**
     * Stores the vacation under the "vacation" key that onCreate reads back; keeping it in the
     * arguments lets the platform recreate the fragment with the same data.
     */
    public static BalanceFragment create(Vacation vacation) {
        Bundle args = new Bundle();
        args.putSerializable("vacation", vacation);
        BalanceFragment fragment = new BalanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        vacation = (Vacation) args.getSerializable("vacation");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.balance);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.off_balance);
        headerTypeView.setText(vacation.desc);
        new NetMapAsyncTask<Map<String, String>>(getActivity()) {
            @Override
            protected void success(Map<String, String> map) throws Exception {
                // Each figure is the map value with the unit appended, e.g. lastBal "3" and unit
                // "d" show "3d"; a missing key gives the text null before the unit, by Java string
                // concatenation.
                deadlineView.setText(map.get("date"));
                prevBalancesView.setText(map.get("lastBal") + vacation.unit);
                yearAllocView.setText(map.get("yearAssign") + vacation.unit);
                allocView.setText(map.get("curAssign") + vacation.unit);

                // The listener goes on the row that contains the value, not on the TextView,
                // because onClick compares against these same parent views.
                adjustmentsView.setText(map.get("adjNum") + vacation.unit);
                ((View) adjustmentsView.getParent()).setOnClickListener(BalanceFragment.this);
                yearUsedView.setText(map.get("useNum") + vacation.unit);
                ((View) yearUsedView.getParent()).setOnClickListener(BalanceFragment.this);
                applyApprovedView.setText(map.get("approvedNum") + vacation.unit);
                ((View) applyApprovedView.getParent()).setOnClickListener(BalanceFragment.this);
                pendingApprovalView.setText(map.get("approvingNum") + vacation.unit);
                ((View) pendingApprovalView.getParent()).setOnClickListener(BalanceFragment.this);
                currentBalanceView.setText(map.get("balance") + vacation.unit);
                ((View) currentBalanceView.getParent()).setOnClickListener(BalanceFragment.this);

                // The balance is repeated here without the unit, which gets its own view on the
                // next line.
                mayDurationView.setText(map.get("balance"));
                mayUnitView.setText(vacation.unit);

                // The denied count is shown bare, with no unit appended.
                deniedApplyView.setText(map.get("refuseNum"));
                ((View) deniedApplyView.getParent()).setOnClickListener(BalanceFragment.this);
            }

            @Override
            protected Map<String, String> doInBackground() throws Exception {
                return net().vacationBalance(vacation.code);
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

    @InjectView(R.id.deadlineView)
    TextView deadlineView;
    @InjectView(R.id.prevBalancesView)
    TextView prevBalancesView;
    @InjectView(R.id.yearAllocView)
    TextView yearAllocView;
    @InjectView(R.id.allocView)
    TextView allocView;

    @InjectView(R.id.adjustmentsView)
    TextView adjustmentsView;
    @InjectView(R.id.yearUsedView)
    TextView yearUsedView;
    @InjectView(R.id.applyApprovedView)
    TextView applyApprovedView;
    @InjectView(R.id.pendingApprovalView)
    TextView pendingApprovalView;
    @InjectView(R.id.currentBalanceView)
    TextView currentBalanceView;

    @InjectView(R.id.mayDurationView)
    TextView mayDurationView;
    @InjectView(R.id.mayUnitView)
    TextView mayUnitView;

    @InjectView(R.id.deniedApplyView)
    TextView deniedApplyView;

    /**
     * Each branch compares by identity with a value view's parent, matching the views registered
     * in success. The status strings passed on are the codes BalanceRefusedFragment titles as
     * approved ("1"), pending ("0") and denied ("2").
     */
    @Override
    public void onClick(View v) {
        if (v == ((View) adjustmentsView.getParent())) {
            // true opens the adjustments list and false the yearly usage list, both in
            // BalanceUseFragment.
            controller.pushFragment(BalanceUseFragment.create(vacation, true));
        } else if (v == ((View) yearUsedView.getParent())) {
            controller.pushFragment(BalanceUseFragment.create(vacation, false));
        } else if (v == ((View) applyApprovedView.getParent())) {
            controller.pushFragment(BalanceRefusedFragment.create(vacation, "1"));
        } else if (v == ((View) pendingApprovalView.getParent())) {
            controller.pushFragment(BalanceRefusedFragment.create(vacation, "0"));
        } else if (v == ((View) currentBalanceView.getParent())) {
            // Tapping the current balance opens a new application for this vacation type.
            controller.pushFragment(ApplyFragment.create(vacation));
        } else if (v == ((View) deniedApplyView.getParent())) {
            controller.pushFragment(BalanceRefusedFragment.create(vacation, "2"));
        } else {
            // Any other view falls back to the base class handler.
            super.onClick(v);
        }
    }


}
