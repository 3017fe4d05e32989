/*
 * Robolectric tests of the leave approvals list and its details screen, signed in as the manager
 * account through LeaveScreens. The tests edit that helper's server Data directly, either before
 * opening the screen or while it is open. open() goes to the fourth tab's "my_approval" item.
 * details() taps the pending request's row and waits for the approval form. The tests cover paging
 * of pending requests, switching to decided requests through the title button's popup, approving,
 * a refusal the server rejects, and a pending reply that arrives after the switch.
 */
package com.pelrotia.vantop.ui.approvals;

import static com.pelrotia.vantop.ui.vacations.LeaveScreens.row;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.tapRow;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.text;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.overtime.HomeScreens;
import com.pelrotia.vantop.ui.vacations.LeaveScreens;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/**
 * Leave approvals, from the manage tab's leave approval item, as wang (E1002, li's and zhao's manager).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ApprovalsScreensTest {
    private final LeaveScreens screens;
    private final Data data;

    public ApprovalsScreensTest() throws Exception {
        screens = new LeaveScreens();
        // This is the same Data the test server answers from. Leaves added or changed here are
        // what the app fetches next.
        data = screens.setup.server.data;
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    private ApprovalsFragment open() throws Exception {
        return screens.open("wang", "wang123", 3, "my_approval", ApprovalsFragment.class);
    }

    private String badge() {
        // The badge sits on the tab at index 3. When it is hidden this returns "", so it never
        // equals a count.
        View num = screens.home.getTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.msgNum);
        return num.getVisibility() == View.VISIBLE ? text(num) : "";
    }

    /** Opens zhao's pending request 501 from the list. */
    private ApprovalDetailsFragment details(ApprovalsFragment approvals) throws Exception {
        // The row is found by the text in its nameView.
        tapRow(approvals.listView.getRefreshableView(), R.id.nameView, "Zhao Lei");
        ApprovalDetailsFragment details = screens.next(ApprovalDetailsFragment.class);
        // The approval form becomes visible only once the request has loaded.
        waitFor(() -> details.approvalForm.getVisibility() == View.VISIBLE);
        return details;
    }

    private static void confirm(View button) {
        button.performClick();
        // Confirms through the latest dialog's okButton, so the decision is actually sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    @Test
    public void pendingRequestsPagedThenDecidedOnes() throws Exception {
        // i runs from 10 to 20, which adds 11 one-day leaves with ids "910" to "920". Each has a
        // single step awaiting E1002, so all of them appear as pending.
        for (int i = 10; i < 21; i++) {
            Data.Leave l = new Data.Leave();
            l.id = "9" + i;
            l.staffNo = "E1003";
            l.code = "PL";
            l.from = l.to = "2027-02-" + i;
            l.num = "1";
            l.created = "2026-01-" + i + " 08:00";
            Data.Step step = new Data.Step();
            step.staffNo = "E1002";
            l.steps.add(step);
            data.leaves.add(l);
        }
        ApprovalsFragment approvals = open();
        ListView list = approvals.listView.getRefreshableView();
        assertEquals("Pending requests", text(approvals, R.id.actionbar_title));
        waitFor(() -> row(list, R.id.nameView, "Zhao Lei") >= 0);
        // Tapping the list header must not open a details screen. The approvals fragment stays on
        // top.
        HomeScreens.tapHeader(list);
        assertSame(approvals, screens.top());
        // The row is built fresh from the adapter, so the check doesn't depend on which rows are
        // laid out.
        View first = list.getAdapter().getView(row(list, R.id.nameView, "Zhao Lei"), null, list);
        assertEquals("Annual leave 2 d 2026-06-10to2026-06-11", text(first.findViewById(R.id.typeView)) + " "
                + text(first.findViewById(R.id.durationView)) + " " + text(first.findViewById(R.id.applyTimeView)));
        // The two extra entries in the adapter count are subtracted, which leaves 10 request rows
        // on the first page.
        assertEquals(10, list.getAdapter().getCount() - 2);
        assertEquals(PullToRefreshBase.Mode.BOTH, approvals.listView.getMode());
        approvals.onPullUpToRefresh(approvals.listView);
        // Loading more brings the total to 12 rows. The list then switches to PULL_FROM_START, so
        // it offers no further page.
        waitFor(() -> list.getAdapter().getCount() - 2 == 12);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, approvals.listView.getMode());

        approvals.rightButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.approvedButton).performClick();
        assertEquals("Decided requests", text(approvals, R.id.actionbar_title));
        waitFor(() -> row(list, R.id.nameView, "Li Ming") >= 0);
        assertEquals(1, list.getAdapter().getCount() - 2);
    }

    @Test
    public void thePendingListsReplyAfterSwitchingToDecidedRequestsIsDropped() throws Exception {
        // The "approvals" reply is held on the server. The wait on the latch count confirms the
        // request is being held before the test switches lists.
        CountDownLatch pending = HomeScreens.hold(screens.setup.server, "approvals");
        ApprovalsFragment approvals = open();
        waitFor(() -> pending.getCount() == 1);
        approvals.rightButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.approvedButton).performClick();
        ListView list = approvals.listView.getRefreshableView();
        waitFor(() -> row(list, R.id.nameView, "Li Ming") >= 0);
        // Releasing the held pending reply after the decided list has loaded. The title and rows
        // below show that this late reply doesn't replace the decided list.
        pending.countDown();
        AppSetup.settle();
        assertEquals("Decided requests", text(approvals, R.id.actionbar_title));
        assertEquals(-1, row(list, R.id.nameView, "Zhao Lei"));
    }

    @Test
    public void approveARequest() throws Exception {
        ApprovalsFragment approvals = open();
        // The badge is the sum of requests awaiting E1002 over sign cards, overtimes and leaves.
        // Approving one request lowers it by one.
        int count = data.awaiting(data.signcards, "E1002").size() + data.awaiting(data.overtimes, "E1002").size()
                + data.awaiting(data.leaves, "E1002").size();
        waitFor(() -> String.valueOf(count).equals(badge()));
        ApprovalDetailsFragment details = details(approvals);
        assertEquals("Zhao Lei's leave request", text(details, R.id.actionbar_title));
        assertEquals("Annual leave Family visit 2 d", text(details, R.id.typeView) + " " + text(details, R.id.remarkView)
                + " " + text(details, R.id.durationSumView));
        details.notesView.setText("Enjoy");
        confirm(details.agreeButton);
        waitFor(() -> screens.top() == approvals);
        assertEquals("Approved", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, row(approvals.listView.getRefreshableView(), R.id.nameView, "Zhao Lei"));
        Data.Leave leave = data.leaves.stream().filter(l -> l.id.equals("501")).findFirst().get();
        // Status "1" and the note typed before confirming must be stored on request 501's first
        // step.
        assertEquals("1 Enjoy", leave.status + " " + leave.steps.get(0).remark);
        waitFor(() -> String.valueOf(count - 1).equals(badge()));
    }

    @Test
    public void aRefusalTheServerNoLongerTakesIsShownAndDecidedRequestsHaveNoForm() throws Exception {
        ApprovalsFragment approvals = open();
        ApprovalDetailsFragment details = details(approvals);
        // The request is marked "2" on the server before the refusal is sent. The server then
        // rejects the refusal, a toast explains why, and the details screen stays open.
        data.leaves.stream().filter(l -> l.id.equals("501")).findFirst().get().status = "2";
        confirm(details.refuseButton);
        waitFor(() -> "This application no longer awaits your approval".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(details, screens.top());

        details.getView().findViewById(R.id.actionbar_left).performClick();
        // Going back yields the approvals fragment again, and its title button opens the popup
        // that switches to decided requests.
        screens.next(ApprovalsFragment.class).rightButton.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.approvedButton).performClick();
        tapRow(approvals.listView.getRefreshableView(), R.id.nameView, "Li Ming");
        ApprovalDetailsFragment decided = screens.next(ApprovalDetailsFragment.class);
        waitFor(() -> "Sick leave".equals(text(decided, R.id.typeView)));
        // A decided request's details hide the approval form.
        assertEquals(View.GONE, decided.approvalForm.getVisibility());
    }
}
