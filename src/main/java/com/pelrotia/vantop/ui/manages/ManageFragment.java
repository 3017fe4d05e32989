/*
 * Builds a management screen from a '#'-separated list of enabled feature names stored in the
 * "config" preferences. It shows a tile for each recognised name and, for approval tiles, a
 * permission-gated count badge read from the "approval" preferences. The flow is
 * onActivityCreated, then updateView, which moves tiles from a second, template layout into the
 * flow layout, then reloadApproval. An OnApprovalEvent re-runs reloadApproval so the badges follow
 * the latest stored counts.
 */
package com.pelrotia.vantop.ui.manages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.R;

import java.util.ArrayList;

import roboguice.event.Observes;
import roboguice.fragment.RoboFragment;

public class ManageFragment extends RoboFragment {

    View view;
    /**
     * Template layout that is never shown itself; it only supplies the tile views that updateView
     * moves into the shown layout.
     */
    View view_fg;

    View rl_overtimeApproval;
    View rl_signcardApproval;
    View rl_LeaveApproval;
    TextView approvalNumView;
    TextView approvalOvertimeNum;
    TextView approvalSigncardNum;
    /**
     * Recognised names in display order, rebuilt by updateView and read by reloadApproval, so
     * updateView must run first.
     */
    private ArrayList<String> showList;

    ArrayList<String> serverList;
    /**
     * Preferences file holding a permission flag and a pending count for each approval type.
     */
    public static final String PREF_APPROVAL = "approval";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.manage, container, false);
        // Inflated without attaching so its tiles have a parent that updateView can detach them
        // from.
        view_fg = inflater.inflate(R.layout.manage_fg, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        view.findViewById(R.id.actionbar_left).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.actionbar_title)).setText(R.string.manage);
        SharedPreferences sp = getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE);
        ArrayList<String> serverList = new ArrayList<>();
        // For example "Organization#LeaveApproval" gives two names, while a missing value gives
        // one empty name that matches no tile.
        String[] strarray = sp.getString("serverList", "").split("#");
        for (String s : strarray) {
            serverList.add(s);
        }
        if (serverList != null) {
            updateView(view, serverList);
        }
    }

    /**
     * For each shown approval tile, finds its views in the shown layout, where updateView placed
     * them, and applies the stored flag and count.
     */
    private void reloadApproval() {

        SharedPreferences pref = getActivity().getSharedPreferences(PREF_APPROVAL, Activity.MODE_PRIVATE);
        for (String str : showList) {
            if ("OvertimeApproval".equals(str)) {
                rl_overtimeApproval = view.findViewById(R.id.rl_overtime_approval);
                approvalOvertimeNum = (TextView) view.findViewById((R.id.approvalOvertimeNum));
                boolean perm = pref.getBoolean("hasoVertime", false);
                int num = pref.getInt("overtimeCount", 0);
                setApprovalOverime(perm, num);
            } else if ("SigncardApproval".equals(str)) {
                rl_signcardApproval = view.findViewById(R.id.rl_signcard_approval);
                approvalSigncardNum = (TextView) view.findViewById((R.id.approvalSigncardNum));
                boolean perm = pref.getBoolean("hasSigncard", false);
                int num = pref.getInt("signcardCount", 0);
                setApprovalSigncard(perm, num);

            } else if ("LeaveApproval".equals(str)) {
                rl_LeaveApproval = view.findViewById(R.id.rl_LeaveApproval);
                approvalNumView = (TextView) view.findViewById((R.id.approvalNum));
                boolean perm = pref.getBoolean("hasVacation", false);
                int num = pref.getInt("vacationCount", 0);
                setApproval(perm, num);

            }
        }
    }

    /**
     * A count of 0 hides the badge, 42 shows "42" and 150 shows "99+"; without permission both the
     * tile and its badge are hidden.
     */
    private void setApprovalSigncard(boolean hasPerm, int num) {
        if (hasPerm) {
            rl_signcardApproval.setVisibility(View.VISIBLE);
            if (num > 0) {
                approvalSigncardNum.setVisibility(View.VISIBLE);
                approvalSigncardNum.setText("" + (num < 100 ? num : "99+"));
            } else {
                approvalSigncardNum.setVisibility(View.GONE);
            }
        } else {
            rl_signcardApproval.setVisibility(View.GONE);
            approvalSigncardNum.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility and badge rules as setApprovalSigncard, applied to the overtime tile.
     */
    private void setApprovalOverime(boolean hasPerm, int num) {
        if (hasPerm) {
            rl_overtimeApproval.setVisibility(View.VISIBLE);
            if (num > 0) {
                approvalOvertimeNum.setVisibility(View.VISIBLE);
                approvalOvertimeNum.setText("" + (num < 100 ? num : "99+"));
            } else {
                approvalOvertimeNum.setVisibility(View.GONE);
            }
        } else {
            rl_overtimeApproval.setVisibility(View.GONE);
            approvalOvertimeNum.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility and badge rules as setApprovalSigncard, applied to the leave tile.
     */
    private void setApproval(boolean hasPerm, int num) {
        if (hasPerm) {
            rl_LeaveApproval.setVisibility(View.VISIBLE);
            if (num > 0) {
                approvalNumView.setVisibility(View.VISIBLE);
                approvalNumView.setText("" + (num < 100 ? num : "99+"));
            } else {
                approvalNumView.setVisibility(View.GONE);
            }
        } else {
            rl_LeaveApproval.setVisibility(View.GONE);
            approvalNumView.setVisibility(View.GONE);
        }
    }

    /**
     * RoboGuice calls this when an OnApprovalEvent is fired, so refreshing the badges needs no
     * direct reference to this fragment.
     */
    void handleEvent(@Observes OnApprovalEvent event) {
        reloadApproval();
    }

    /**
     * Display order is fixed by the checks below, whatever the stored order, and a duplicated name
     * still yields one tile.
     */
    public void updateView(View view, ArrayList<String> list) {
        showList = new ArrayList<String>();
        if (list != null && list.size() != 0) {
            if (list.contains("Organization")) {
                showList.add("Organization");
            }
            if (list.contains("LeaveApproval")) {
                showList.add("LeaveApproval");
            }
            if (list.contains("OvertimeApproval")) {
                showList.add("OvertimeApproval");
            }
            if (list.contains("SigncardApproval")) {
                showList.add("SigncardApproval");
            }
        }
        FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.fll_mag);
        RelativeLayout rl_Organization = (RelativeLayout) view_fg.findViewById(R.id.rl_Organization);
        RelativeLayout rl_LeaveApproval = (RelativeLayout) view_fg.findViewById(R.id.rl_LeaveApproval);
        RelativeLayout rl_overtime_approval = (RelativeLayout) view_fg.findViewById(R.id.rl_overtime_approval);
        RelativeLayout rl_signcard_approval = (RelativeLayout) view_fg.findViewById(R.id.rl_signcard_approval);
        // The four tiles are taken to share this parent, so clearing it detaches each of them at
        // once.
        ViewGroup vp = (ViewGroup) rl_Organization.getParent();

        // detach the entries from the template layout so they can be added to the flow layout
        vp.removeAllViews();

        // A view can have only one parent, which is why the detach step above must come before
        // these additions.
        for (String str : showList) {
            if ("Organization".equals(str)) {
                flowLayout.addView(rl_Organization);
            } else if ("OvertimeApproval".equals(str)) {
                flowLayout.addView(rl_overtime_approval);
            } else if ("SigncardApproval".equals(str)) {
                flowLayout.addView(rl_signcard_approval);
            } else if ("LeaveApproval".equals(str)) {
                flowLayout.addView(rl_LeaveApproval);
            }

        }
        // Runs after the tiles are attached because reloadApproval looks them up in the shown
        // layout.
        reloadApproval();
    }

}
