/*
 * Drives one employee's own overtime list, apply screen and detail screen against the in-process
 * HR server, then checks both the UI and the server's stored records. Each test starts from the
 * list that setUp opens. New screens are reached in two ways. Fragment screens come through the
 * controller via open, tap and next. Whole activities come through start, and their results are
 * handed back by hand with receiveResult. The server's page size is cut to 2 before login, so the
 * three records split across two pages.
 */
package com.pelrotia.vantop.ui.overtime;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import hrserver.Data;

import static com.pelrotia.vantop.ui.overtime.HomeScreens.next;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.open;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.row;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.start;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tap;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tapHeader;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Li's own overtime (E1003, whose manager is wang, E1002), from the "my" tab: 601 pending, 602
 * approved, 603 refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class OvertimeScreensTest {
    // One AppSetup per test instance; it owns the server and the login, and tearDown stops it.
    private final AppSetup setup;
    private HomeActivity home;
    private OvertimeListFragment list;
    private ListView rows;

    public OvertimeScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @Before
    public void setUp() throws Exception {
        // Must be set before login, because the first list request already uses it. Records 601
        // and 602 fill page one, and 603 only arrives on page two.
        setup.server.data.pageSize = 2;
        home = setup.home("li", "li123");
        list = open(home, 2, "overtime");
        rows = list.listView.getRefreshableView();
        // Ready state: record 601 sits on the first data row, right after the pull-to-refresh
        // header. Every test relies on this ordering.
        AppSetup.waitFor(() -> row(rows, "601") == rows.getHeaderViewsCount());
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Looks in the server's own list, so it returns null once a record has been deleted there.
    private Data.Overtime overtime(String id) {
        return setup.server.data.overtimes.stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
    }

    @Test
    public void listsPageByPageAndByType() throws Exception {
        // A tap on the header row must leave the list as the current fragment.
        tapHeader(rows);
        assertSame(list, HomeScreens.controller(home).fragment());
        // With a second page still to fetch, the list allows pulling from both ends. Once 603
        // loads, only pull-from-start is left.
        assertEquals(PullToRefreshBase.Mode.BOTH, list.listView.getMode());
        assertEquals(-1, row(rows, "603"));
        list.onPullUpToRefresh(list.listView);
        AppSetup.waitFor(() -> row(rows, "603") >= 0);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.listView.getMode());

        list.getView().findViewById(R.id.advancedlayout).performClick();
        // The filter's type wheel is filled asynchronously. Opening it before typeValues is set
        // would leave nothing to pick.
        AppSetup.waitFor(() -> ReflectionHelpers.getField(list, "typeValues") != null);
        list.getView().findViewById(R.id.new_option1).performClick();
        // The index comes from the key order of the server's overtime-type map, so the wheel
        // position follows that order rather than a fixed number.
        wheel(R.id.wheel_ok, R.id.wheel_view, new ArrayList<>(setup.server.data.company.overtimeTypes.keySet()).indexOf("RD"));
        list.getView().findViewById(R.id.confirm_button).performClick();
        AppSetup.waitFor(() -> row(rows, "601") < 0);
        // getCount includes header and footer views. Subtracting both leaves the data rows: after
        // filtering, only 602.
        assertEquals(1, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        assertEquals("Rest day overtime", ((Map<?, ?>) rows.getItemAtPosition(row(rows, "602"))).get("typeValue"));
    }

    @Test
    public void applyFromTheList() throws Exception {
        list.getView().findViewById(R.id.add).performClick();
        OvertimeCreateActivity create = start(OvertimeCreateActivity.class, home);
        // Approvers load asynchronously. Index 0 then picks the first of the two, which is the one
        // the sent record later carries as its first step (E1002).
        AppSetup.waitFor(() -> create.approvers.size() == 2);
        create.approverTxt.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, 0);
        assertEquals("Wang Fang", create.approverTxt.getText().toString());

        create.typeRl.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, new ArrayList<>(setup.server.data.company.overtimeTypes.keySet()).indexOf("RD"));
        create.shiftRl.performClick();
        ShiftSelectActivity shifts = start(ShiftSelectActivity.class, create);
        int late = new ArrayList<>(setup.server.data.company.shifts.keySet()).indexOf("LATE");
        // The row is clicked with the adapter's own view for that position, and both position and
        // id are the shift's index in the server's shift map.
        shifts.listView.performItemClick(shifts.listView.getAdapter().getView(late, null, shifts.listView), late, late);
        shifts.rightBtn.performClick();
        // The shift screen's result is delivered back to the create activity by hand.
        // getNextStartedActivity also removes the intent that start only peeked at, so the queue
        // is empty for the second round.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), shadowOf(shifts).getResultCode(),
                shadowOf(shifts).getResultIntent());
        create.shiftRl.performClick(); // opened again, and confirmed as it shows
        ShiftSelectActivity again = start(ShiftSelectActivity.class, create);
        again.rightBtn.performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), shadowOf(again).getResultCode(),
                shadowOf(again).getResultIntent());
        create.startTimeTxt.performClick();
        // Start 18:00 and end 21:00 span 3 hours. With the 0.5 deduction below, the form shows 2.5
        // h.
        wheel(R.id.btn_sure, R.id.hour, 18, R.id.minute, 0);
        create.endTimeTxt.performClick();
        wheel(R.id.btn_sure, R.id.hour, 21, R.id.minute, 0);
        create.deductEdt.setText("0.5");
        assertEquals("2.5 h", create.overtimeNumTxt.getText().toString());
        create.reasonEdt.setText("Stock count");
        create.convertCodeTxt.performClick();
        // The third conversion code is picked; the final assertion expects it to be sent as PL.
        wheel(R.id.wheel_ok, R.id.wheel_view, 2);
        create.convertHoursEdt.setText("3");
        create.rightBtn.performClick();
        // Converting 3 hours is refused with a toast and nothing is sent; the retry with 2 hours,
        // under the 2.5 h total, goes through.
        assertEquals(create.getString(R.string.convert_hours_error), ShadowToast.getTextOfLatestToast());

        create.convertHoursEdt.setText("2");
        create.rightBtn.performClick();
        AppSetup.waitFor(create::isFinishing);
        // Assumes the server appends new applications, so the last entry is the one just sent.
        Data.Overtime sent = setup.server.data.overtimes.get(setup.server.data.overtimes.size() - 1);
        // No date is chosen on the form, so the record is expected to carry today's date.
        assertEquals("RD LATE " + LocalDate.now() + " 18:00-21:00 2.5", sent.type + " " + sent.shift + " " + sent.date + " "
                + sent.startTime + "-" + sent.endTime + " " + sent.hours);
        assertEquals("PL 2 Stock count E1002 0", sent.convertLeaveCode + " " + sent.convertHours + " " + sent.remark + " "
                + sent.steps.get(0).staffNo + " " + sent.status);
    }

    @Test
    public void changeAnApprovedApplicationFromItsDetail() throws Exception {
        // Every detail reply from now on lacks isOutOt. The detail screen must still load and
        // offer the change action.
        HomeScreens.editReplies(setup.server, "overtimeDetail", detail -> detail.remove("isOutOt"));
        tap(rows, "602");
        OvertimeDetailFragment detail = next(home, OvertimeDetailFragment.class);
        // The right button's label switching to the change string is the sign that the approved
        // record's detail has arrived.
        AppSetup.waitFor(() -> detail.getString(R.string.change).equals(detail.rightBtn.getText().toString()));
        assertEquals("Approved", ((TextView) detail.getView().findViewById(R.id.state_explain_txt)).getText().toString());
        // The hours figure is shown as the record stores it, next to the start-end span.
        assertEquals("2026-05-16 09:00-14:00 4 h", detail.overtimeTimeTxt.getText() + " " + detail.overtimeNum.getText());

        detail.rightBtn.performClick();
        OvertimeCreateActivity change = start(OvertimeCreateActivity.class, home);
        // The change screen is filled from the existing record asynchronously, so the type text is
        // awaited before the other fields are read.
        AppSetup.waitFor(() -> "Rest day overtime".equals(change.typeTxt.getText().toString()));
        assertEquals("2026-05-16 09:00", change.startTimeTxt.getText().toString());
        assertEquals("Annual leave", change.convertCodeTxt.getText().toString());
        change.reasonEdt.setText("Server move, two racks");
        change.rightBtn.performClick();
        AppSetup.waitFor(change::isFinishing);
        // After the change, the server record holds the new remark, AL with 4 hours, and a first
        // approval step addressed to E1002 again.
        assertEquals("0 Server move, two racks AL 4 E1002", overtime("602").status + " " + overtime("602").remark + " "
                + overtime("602").convertLeaveCode + " " + overtime("602").convertHours + " " + overtime("602").steps.get(0).staffNo);
    }

    @Test
    public void revokeAPendingAndDeleteARefusedApplication() throws Exception {
        tap(rows, "601");
        OvertimeDetailFragment pending = next(home, OvertimeDetailFragment.class);
        // The detail is ready once the state text names the pending approver; only then is the
        // right button's revoke label checked.
        AppSetup.waitFor(() -> "Waiting for Wang Fang to approve".equals(pending.stateExplainTxt.getText().toString()));
        assertEquals(home.getString(R.string.revoke), pending.rightBtn.getText().toString());
        pending.rightBtn.performClick();
        AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == list);
        assertEquals(null, overtime("601"));
        // Refreshes the list after the revoke so that tapping 603 works from freshly loaded rows.
        list.onPullDownToRefresh(list.listView);
        tap(rows, "603");
        OvertimeDetailFragment refused = next(home, OvertimeDetailFragment.class);
        AppSetup.waitFor(() -> home.getString(R.string.delete).equals(refused.rightBtn.getText().toString()));
        refused.rightBtn.performClick();
        AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == list);
        assertEquals(null, overtime("603"));
        // Of this employee's applications, only the approved 602 may remain on the server.
        assertTrue(setup.server.data.overtimes.stream().noneMatch(o -> o.staffNo.equals("E1003") && !o.id.equals("602")));
    }
}
