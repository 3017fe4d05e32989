/*
 * Exercises the manager side of overtime: listing pending and decided requests across two pager
 * pages, filtering by type, approving one request, and showing a detail whose approval chain is
 * empty. approvals() logs in and opens the screen. Tests look up each page by type with page, then
 * reuse HomeScreens to tap rows and drive the wheels and the remark dialog. Results are checked
 * against the server's stored overtime records and against the badge count kept in the "approval"
 * shared preferences.
 */
package com.pelrotia.vantop.ui.overtimeapproval;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.overtime.HomeScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

import hrserver.Data;

import static com.pelrotia.vantop.ui.overtime.HomeScreens.next;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.open;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.page;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.remark;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.row;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tap;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tapHeader;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Wang (E1002) decides the overtime of her staff from the manage tab: li's 601 awaits her, 602
 * and 603 she decided.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class OvertimeApprovalScreensTest {
    private final AppSetup setup;
    private HomeActivity home;

    public OvertimeApprovalScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Logs in as the manager, then waits until the approval preferences report pending overtime
    // before tapping the menu item tagged overtimeapproval. The last test calls editReplies before
    // this, so its edit is already in place for the first detail request.
    private OvertimeApprovalsFragment approvals() throws Exception {
        home = setup.home("wang", "wang123");
        AppSetup.waitFor(() -> home.getSharedPreferences("approval", Context.MODE_PRIVATE).getBoolean("hasoVertime", false));
        return open(home, 3, "overtimeapproval");
    }

    @Test
    public void listsPendingAndDecidedRequestsByType() throws Exception {
        OvertimeApprovalsFragment approvals = approvals();
        ListView pending = page(approvals, OvertimeApprovalingFragment.class).listView.getRefreshableView();
        AppSetup.waitFor(() -> row(pending, "601") >= 0);
        // The pending page holds exactly one data row, 601, once header and footer views are
        // subtracted from the adapter count.
        assertEquals(1, pending.getAdapter().getCount() - pending.getHeaderViewsCount() - pending.getFooterViewsCount());

        // Switches the pager to the decided page by its label. Its list loads on its own, so both
        // rows are awaited.
        AppSetup.click(home, home.getString(R.string.approved));
        OvertimeApprovedFragment decidedPage = page(approvals, OvertimeApprovedFragment.class);
        ListView decided = decidedPage.listView.getRefreshableView();
        AppSetup.waitFor(() -> row(decided, "602") >= 0 && row(decided, "603") >= 0);
        // Tapping the decided list's header must not navigate away from the approvals screen.
        tapHeader(decided);
        assertSame(approvals, HomeScreens.controller(home).fragment());

        approvals.getView().findViewById(R.id.search).performClick();
        approvals.getView().findViewById(R.id.advancedlayout).performClick();
        // The type wheel can only be opened once typeValues has entries; the search button must
        // first reveal the advanced filter.
        AppSetup.waitFor(() -> !ReflectionHelpers.<Map<?, ?>>getField(approvals, "typeValues").isEmpty());
        approvals.getView().findViewById(R.id.new_option1).performClick();
        // Wheel index 1 is expected to label the option "Rest day overtime", as the next line
        // checks.
        wheel(R.id.wheel_ok, R.id.wheel_view, 1);
        assertEquals("Rest day overtime", ((TextView) approvals.getView().findViewById(R.id.new_option_content1)).getText().toString());
        approvals.getView().findViewById(R.id.confirm_button).performClick();
        AppSetup.waitFor(() -> row(decided, "603") < 0);
        // After filtering, 603 is gone and 602 moves to the first data row. Its position minus the
        // header count is then 0.
        assertEquals(0, row(decided, "602") - decided.getHeaderViewsCount());
    }

    @Test
    public void agreeingRemovesTheRequestAndUpdatesTheBadges() throws Exception {
        OvertimeApprovalsFragment approvals = approvals();
        tap(page(approvals, OvertimeApprovalingFragment.class).listView.getRefreshableView(), "601");
        OvertimeApprovalDetailFragment detail = next(home, OvertimeApprovalDetailFragment.class);
        AppSetup.waitFor(() -> "Li Ming".equals(detail.staffNameTxt.getText().toString()));
        assertEquals("Waiting for Wang Fang to approve", detail.stateExplainTxt.getText().toString());
        detail.agreeClick.performClick();
        // Agreeing opens a remark dialog. OK sends the decision with the text "Fine".
        remark("Fine");

        AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == approvals);
        assertEquals("Approved", ShadowToast.getTextOfLatestToast());
        Data.Overtime o = setup.server.data.overtimes.stream().filter(t -> t.id.equals("601")).findFirst().get();
        // The record's own status and its first step's status both become 1, and the step keeps
        // the remark.
        assertEquals("1 1 Fine", o.status + " " + o.steps.get(0).status + " " + o.steps.get(0).remark);
        assertEquals(-1, row(page(approvals, OvertimeApprovalingFragment.class).listView.getRefreshableView(), "601"));
        // The stored overtime badge count drops to 0 first. Going back then lets the home screen
        // hide the badge view.
        AppSetup.waitFor(() -> home.getSharedPreferences("approval", Context.MODE_PRIVATE).getInt("overtimeCount", -1) == 0);
        home.onBackPressed();
        AppSetup.waitFor(() -> home.findViewById(R.id.approvalOvertimeNum).getVisibility() == View.GONE);
    }

    @Test
    public void aPendingRequestWithAnEmptyApprovalChainNamesNoApprover() throws Exception {
        HomeScreens.editReplies(setup.server, "overtimeApprovalDetail", detail -> detail.put("approval", new ArrayList<>()));
        tap(page(approvals(), OvertimeApprovalingFragment.class).listView.getRefreshableView(), "601");
        OvertimeApprovalDetailFragment detail = next(home, OvertimeApprovalDetailFragment.class);
        AppSetup.waitFor(() -> "Li Ming".equals(detail.staffNameTxt.getText().toString()));
        // With no approval steps, the state text keeps its template with an empty name, which
        // leaves two spaces.
        assertEquals("Waiting for  to approve", detail.stateExplainTxt.getText().toString());
    }
}
