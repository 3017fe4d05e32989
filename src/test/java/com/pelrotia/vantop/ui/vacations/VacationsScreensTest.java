/*
 * Drives the own-leave screens end to end under Robolectric, acting as a user would: each test
 * logs in through LeaveScreens, opens the vacation item of tab 2, then taps rows, bars, pickers
 * and dialogs, waiting with waitFor for every screen change that lands later. The Data object
 * behind the test server is shared state: tests add or alter leaves, staff and leave types before
 * or during a flow, and afterwards read the last stored leave to check what the app sent. JUnit
 * makes a new instance per test, so each test gets its own LeaveScreens, which tearDown stops.
 */
package com.pelrotia.vantop.ui.vacations;

import static com.pelrotia.vantop.ui.vacations.LeaveScreens.pickDate;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.pickTime;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.row;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.tapRow;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.text;
import static com.pelrotia.vantop.ui.vacations.LeaveScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.approvals.ApprovalStaffsFragment;
import com.pelrotia.vantop.ui.overtime.HomeScreens;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Own leave, from the "my" tab's vacation item, as li (E1003, whose managers are wang and chen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class VacationsScreensTest {
    private final LeaveScreens screens;
    // Reached through the setup's server; tests seed it before opening screens and inspect it
    // after a submit or a withdrawal.
    private final Data data;

    public VacationsScreensTest() throws Exception {
        screens = new LeaveScreens();
        data = screens.setup.server.data;
    }

    // Runs after every test, passed or failed, so what the setup started does not carry over into
    // the next test.
    @After
    public void tearDown() {
        screens.stop();
    }

    // Logs in with li123, switches to tab 2 and taps the view tagged my_vacation, returning once a
    // VacationsFragment is on top.
    private VacationsFragment open() throws Exception {
        return screens.open("li", "li123", 2, "my_vacation", VacationsFragment.class);
    }

    /** A pending application of li's, sent on the given day. */
    private Data.Leave pending(String id, String code, String day) {
        // Builds a one-day application for staff E1003 with a single approval step for E1002,
        // appends it to the shared data and returns it. For example, pending("901", "AL",
        // "2027-03-01") gives from = to = 2027-03-01 and created = 2027-03-01 08:00.
        Data.Leave l = new Data.Leave();
        l.id = id;
        l.staffNo = "E1003";
        l.code = code;
        // Both ends fall on the same day, so the list row reads "day to day", which the withdrawal
        // test matches with "2027-03-01 to 2027-03-01".
        l.from = l.to = day;
        l.num = "1";
        l.created = day + " 08:00";
        Data.Step step = new Data.Step();
        step.staffNo = "E1002";
        l.steps.add(step);
        data.leaves.add(l);
        return l;
    }

    private ListView applies(VacationsFragment vacations) {
        // Switches the vacations screen to its applications part; the ListView returned is the
        // inner view of the pull-to-refresh wrapper.
        vacations.applyBarItem.performClick();
        return vacations.appliesListView.getRefreshableView();
    }

    @Test
    public void balancesPerType() throws Exception {
        // HomeScreens.hold gives a latch tied to the server's vacations call. The test waits for
        // its count to fall to 1 before tapping the tab, and counts it down only after the type
        // rows show.
        CountDownLatch firstLoad = HomeScreens.hold(screens.setup.server, "vacations");
        VacationsFragment vacations = open();
        waitFor(() -> firstLoad.getCount() == 1);
        vacations.vacationBarItem.performClick(); // the tab tapped while its list loads
        ListView list = vacations.vacationsListView.getRefreshableView();
        // Passes once the Personal leave row shows, so the types loaded even though the tab was
        // tapped mid-load.
        waitFor(() -> row(list, R.id.typeView, "Personal leave") >= 0);
        firstLoad.countDown();
        View annual = list.getAdapter().getView(row(list, R.id.typeView, "Annual leave"), null, list);
        // Duration and unit sit in two views; joined, they read 6d for Annual leave.
        assertEquals("6d", text(annual.findViewById(R.id.durationView)) + text(annual.findViewById(R.id.unitView)));
        assertEquals("Valid until 2026-12-31 Balance 6d", text(annual.findViewById(R.id.timeView)));
        // Marriage leave gets no row at all, so row returns -1.
        assertEquals(-1, row(list, R.id.typeView, "Marriage leave"));
    }

    @Test
    public void aTypesBreakdownAndItsAdjustmentAndUsageRecords() throws Exception {
        tapRow(open().vacationsListView.getRefreshableView(), R.id.typeView, "Annual leave");
        BalanceFragment balance = screens.next(BalanceFragment.class);
        // The current balance view stays empty until the breakdown arrives, so the wait keys on
        // it.
        waitFor(() -> !text(balance, R.id.currentBalanceView).isEmpty());
        // The order is: previous balances, allocation, adjustments, used this year, pending
        // approval, current balance, denied applications. The figures agree: 2 + 5 + 1 − 2 − 0 = 6
        // days current.
        assertEquals("2d 5d 1d 2d 0d 6d 0", text(balance, R.id.prevBalancesView) + " " + text(balance, R.id.allocView) + " "
                + text(balance, R.id.adjustmentsView) + " " + text(balance, R.id.yearUsedView) + " "
                + text(balance, R.id.pendingApprovalView) + " " + text(balance, R.id.currentBalanceView) + " "
                + text(balance, R.id.deniedApplyView));

        ((View) balance.getView().findViewById(R.id.adjustmentsView).getParent()).performClick();
        // Tapping the row that holds the adjustments figure opens a record list, where the
        // adjustment's remark appears.
        BalanceUseFragment adjustments = screens.next(BalanceUseFragment.class);
        ListView list = (ListView) adjustments.getView().findViewById(R.id.listView);
        waitFor(() -> row(list, R.id.remarkView, "Worked on a holiday") >= 0);
        // The action bar's left button goes back to the breakdown, which the next line waits for
        // again before opening the usage records.
        adjustments.getView().findViewById(R.id.actionbar_left).performClick();

        ((View) screens.next(BalanceFragment.class).getView().findViewById(R.id.yearUsedView).getParent()).performClick();
        BalanceUseFragment used = screens.next(BalanceUseFragment.class);
        ListView usedList = (ListView) used.getView().findViewById(R.id.listView);
        waitFor(() -> row(usedList, R.id.remarkView, "Spring festival") >= 0);
        // The footer sums the usage records: 2d, the same as used this year on the breakdown.
        assertEquals("2d", text(used, R.id.useFooterDurationView));
    }

    @Test
    public void approvedApplicationsOfATypeAndOnesDetailsWithItsApprovals() throws Exception {
        tapRow(open().vacationsListView.getRefreshableView(), R.id.typeView, "Sick leave");
        BalanceFragment balance = screens.next(BalanceFragment.class);
        // Sick leave is the type whose breakdown shows one approved day.
        waitFor(() -> "1d".equals(text(balance, R.id.applyApprovedView)));
        ((View) balance.getView().findViewById(R.id.applyApprovedView).getParent()).performClick();
        // The approved list reuses BalanceRefusedFragment; only its title tells it apart here.
        BalanceRefusedFragment approved = screens.next(BalanceRefusedFragment.class);
        assertEquals("Approved applications", text(approved, R.id.actionbar_title));
        // The row text joins type and duration, as in "Sick leave 1d".
        tapRow((ListView) approved.getView().findViewById(R.id.listView), R.id.typeView, "Sick leave 1d");

        ApplyDetailsFragment details = screens.next(ApplyDetailsFragment.class);
        // Waits for the header type, since the details load after the screen shows.
        waitFor(() -> "Sick leave".equals(text(details, R.id.headerTypeView)));
        // Status, remark and duration sum are joined with spaces; the duration sum view on its own
        // reads "1 d".
        assertEquals("Agree Flu 1 d", text(details, R.id.statusView) + " " + text(details, R.id.remarkView) + " "
                + text(details, R.id.durationSumView));
        assertEquals("Wang Fang Get well soon", text(details, R.id.approvalStaff) + " " + text(details, R.id.approvalNotes));
        // An approved application offers a change but no withdrawal; the withdrawal test shows the
        // opposite for a pending one.
        assertEquals(View.GONE, details.undoButton.getVisibility());
        assertEquals(View.VISIBLE, details.changeButton.getVisibility());
    }

    @Test
    public void myApplicationsFilteredByTypeAndPaged() throws Exception {
        // Adds 11 pending annual-leave applications dated 2027-02-10 to 2027-02-20, with ids 910
        // to 920.
        for (int i = 10; i < 21; i++) {
            pending("9" + i, "AL", "2027-02-" + i);
        }
        VacationsFragment vacations = open();
        ListView list = applies(vacations);
        // The first page holds 10 applications; the inner list's adapter counts two rows more than
        // that.
        waitFor(() -> list.getAdapter().getCount() - 2 == 10);
        assertEquals(PullToRefreshBase.Mode.BOTH, vacations.appliesListView.getMode());
        // Calling the pull-up handler directly loads the next page.
        vacations.appliesAdapter.onPullUpToRefresh(vacations.appliesListView);
        // 12 applications in all: the 11 added here and one more the data already held. With
        // nothing left to load, the list then allows only pull from start.
        waitFor(() -> vacations.appliesAdapter.getCount() == 12);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, vacations.appliesListView.getMode());

        vacations.rightButton.performClick();
        // The right button opens a popup of leave types, from which the view with the text Sick
        // leave is picked.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<View> item = new ArrayList<>();
        menu.getContentView().findViewsWithText(item, "Sick leave", View.FIND_VIEWS_WITH_TEXT);
        item.get(0).performClick();
        waitFor(() -> vacations.appliesAdapter.getCount() == 1);
        // Position 1 rather than 0, because the inner list puts an extra row before the single
        // filtered application.
        assertEquals("Sick leave 1d", text(list.getAdapter().getView(1, null, list).findViewById(R.id.typeView)));
    }

    @Test
    public void applyForTimedLeaveWithApproverCcNotesAndPicture() throws Exception {
        VacationsFragment vacations = open();
        ListView list = vacations.vacationsListView.getRefreshableView();
        waitFor(() -> row(list, R.id.typeView, "Sick leave") >= 0);
        // Tapping the duration view of the Sick leave row, not the row itself, opens the
        // application form directly.
        list.getAdapter().getView(row(list, R.id.typeView, "Sick leave"), null, list).findViewById(R.id.durationView).performClick();
        ApplyFragment apply = screens.next(ApplyFragment.class);
        // The done button appears once the form has loaded the type's settings; the remark shown
        // is that type's rule text.
        waitFor(() -> apply.doneButton.getVisibility() == View.VISIBLE);
        assertEquals("Add a doctor's note from two days on.", text(apply, R.id.remarkView));

        // Turning the all-day switch off lets start and end take times as well as dates.
        apply.allDaySwitch.performClick();
        apply.startDateView.performClick();
        // Month 1 is January; pickDate subtracts 1 for the picker's zero-based months.
        pickDate(2027, 1, 4);
        apply.startTimeView.performClick();
        pickTime(9, 0);
        apply.endDateView.performClick();
        pickDate(2027, 1, 4);
        apply.endTimeView.performClick();
        pickTime(13, 0);
        // 09:00 to 13:00 on one day, four hours, shows as 0.5 days.
        waitFor(() -> "0.5".equals(apply.durationSumView.getText().toString()));

        apply.nameView.performClick();
        tapRow((ListView) screens.next(ApprovalStaffsFragment.class).getView().findViewById(R.id.listView), R.id.textView, "Wang Fang");
        screens.next(ApplyFragment.class);
        assertEquals("Wang Fang", apply.nameView.getText().toString());
        apply.ccAddButton.performClick();
        SearchStaffsFragment cc = screens.next(SearchStaffsFragment.class);
        // The chosen staff member lands in the cc field as the text checked below, ending in a
        // semicolon.
        tapRow(cc.pullToRefreshView.getRefreshableView(), R.id.textView, "Zhao Lei");
        cc.doneButton.performClick();
        screens.next(ApplyFragment.class);
        assertEquals("zhao@demo.example;", apply.ccView.getText().toString());

        // Writes a real 40 by 30 PNG to the cache dir, so the form has a file to load when the
        // album result comes back.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        apply.photoButton.performClick();
        // The photo popup's album button starts an activity for result; the test takes that intent
        // and answers it with the file's URI.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.albumButton).performClick();
        Intent album = shadowOf(screens.home).peekNextStartedActivityForResult().intent;
        shadowOf(screens.home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(1, apply.picsView.getChildCount());

        apply.doneButton.performClick();
        // Notes are required, so the first done only shows a toast and sends nothing.
        assertEquals("Please enter Notes", ShadowToast.getTextOfLatestToast());
        apply.notesView.setText("Dentist");
        apply.doneButton.performClick();
        // On success the form is popped and the vacations screen shows its applications list.
        waitFor(() -> screens.top() == vacations && vacations.appliesListView.getVisibility() == View.VISIBLE);
        Data.Leave sent = data.leaves.get(data.leaves.size() - 1);
        // Checks code SL, unit T for a timed leave, both times, 0.5 days, the notes, the cc, E1002
        // as the first step's approver and status 0.
        assertEquals("SL T 2027-01-04 09:00 2027-01-04 13:00 0.5 Dentist zhao@demo.example; E1002 0", sent.code + " " + sent.unit
                + " " + sent.from + " " + sent.to + " " + sent.num + " " + sent.remark + " " + sent.cc + " "
                + sent.steps.get(0).staffNo + " " + sent.status);
        assertEquals(1, sent.pics.size());
    }

    @Test
    public void applyChecksTheFormAndShowsTheServersRefusal() throws Exception {
        VacationsFragment vacations = open();
        tapRow(vacations.vacationsListView.getRefreshableView(), R.id.typeView, "Annual leave");
        BalanceFragment balance = screens.next(BalanceFragment.class);
        waitFor(() -> !text(balance, R.id.currentBalanceView).isEmpty());
        ((View) balance.getView().findViewById(R.id.currentBalanceView).getParent()).performClick();
        ApplyFragment apply = screens.next(ApplyFragment.class);
        waitFor(() -> apply.doneButton.getVisibility() == View.VISIBLE);
        // Kept to prove later that the refused request stored nothing.
        int before = data.leaves.size();

        apply.doneButton.performClick();
        // The form checks fields in order: the start first, then the approver.
        assertEquals("Please choose: the start", ShadowToast.getTextOfLatestToast());
        apply.startDateView.performClick();
        pickDate(2027, 1, 4);
        apply.endDateView.performClick();
        pickDate(2027, 1, 15);
        // Monday 4 to Friday 15 January 2027 spans twelve calendar days; the form shows 10.
        waitFor(() -> "10".equals(apply.durationSumView.getText().toString()));
        apply.doneButton.performClick();
        assertEquals("Please choose an approver", ShadowToast.getTextOfLatestToast());

        apply.nameView.performClick();
        tapRow((ListView) screens.next(ApprovalStaffsFragment.class).getView().findViewById(R.id.listView), R.id.textView, "Chen Jie");
        screens.next(ApplyFragment.class).doneButton.performClick();
        // The server refuses, since 10 days exceed the 6-day balance; its message shows as a toast
        // and the form stays on top.
        waitFor(() -> "Not enough balance: 6d left".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(apply, screens.top());
        assertEquals(before, data.leaves.size());
    }

    @Test
    public void withdrawAPendingApplication() throws Exception {
        pending("901", "AL", "2027-03-01");
        VacationsFragment vacations = open();
        tapRow(applies(vacations), R.id.timeView, "2027-03-01 to 2027-03-01");
        ApplyDetailsFragment details = screens.next(ApplyDetailsFragment.class);
        // The withdraw button shows for this pending application once its details load.
        waitFor(() -> details.undoButton.getVisibility() == View.VISIBLE);
        details.undoButton.performClick();
        // Confirms the withdrawal in the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screens.top() == vacations);
        assertTrue(data.leaves.stream().noneMatch(l -> l.id.equals("901")));
        ListView list = vacations.appliesListView.getRefreshableView();
        // One application remains, and the withdrawn row is gone from it.
        waitFor(() -> vacations.appliesAdapter.getCount() == 1);
        assertEquals(-1, row(list, R.id.timeView, "2027-03-01 to 2027-03-01"));
    }

    @Test
    public void changeAnApprovedApplicationToAnotherType() throws Exception {
        // With no manager set for E1002, li has a single approver, whom the change form
        // preselects.
        data.staff("E1002").manager = ""; // wang, li's only approver, is preselected
        // Gives application 502 a picture, so the form has one to delete.
        data.leaves.stream().filter(l -> l.id.equals("502")).findFirst().get().pics.add("team-dinner.png");
        VacationsFragment vacations = open();
        tapRow(applies(vacations), R.id.typeView, "Sick leave 1d");
        ApplyDetailsFragment details = screens.next(ApplyDetailsFragment.class);
        waitFor(() -> details.changeButton.getVisibility() == View.VISIBLE);
        details.changeButton.performClick();
        ApplyFragment change = screens.next(ApplyFragment.class);
        waitFor(() -> change.doneButton.getVisibility() == View.VISIBLE);
        assertEquals("Sick leave 2026-05-06 Agree", text(change, R.id.originTypeView) + " "
                + change.startDateView.getText() + " " + text(change, R.id.statusView));
        assertEquals("Wang Fang", change.nameView.getText().toString());
        assertEquals(1, change.picsView.getChildCount());
        // A long press on the thumbnail asks to delete it; confirming removes it.
        change.picsView.getChildAt(0).performLongClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> change.picsView.getChildCount() == 0);
        // Restored before the type changes, so the new type has two approvers and none is
        // preselected.
        data.staff("E1002").manager = "E1001"; // the next type's approvers: wang and chen
        // Type 0, Annual leave, now has a picture field.
        data.leaveTypes.get(0).picShow = true; // and a place for a picture

        change.selectTypeView.performClick();
        // Waits for a new dialog, the type list, rather than the delete one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != delete);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(0);
        waitFor(() -> change.doneButton.getVisibility() == View.VISIBLE);
        assertEquals("Annual leave", change.selectTypeView.getText().toString());
        // Changing the type clears the approver and the pictures.
        assertEquals("", change.nameView.getText().toString());
        assertEquals(0, change.picsView.getChildCount());
        change.doneButton.performClick();
        assertEquals("Please choose an approver", ShadowToast.getTextOfLatestToast());
        change.nameView.performClick();
        tapRow((ListView) screens.next(ApprovalStaffsFragment.class).getView().findViewById(R.id.listView), R.id.textView, "Wang Fang");
        screens.next(ApplyFragment.class).doneButton.performClick();
        waitFor(() -> screens.top() == vacations);

        Data.Leave changed = data.leaves.get(data.leaves.size() - 1);
        // The change is stored as a new application pointing at 502 through fromTaskId, with code
        // AL, the same start date, status 0 and no pictures.
        assertEquals("502 AL 2026-05-06 0 []", changed.fromTaskId + " " + changed.code + " " + changed.from + " " + changed.status
                + " " + changed.pics);
        ListView list = vacations.appliesListView.getRefreshableView();
        // The list shows the new application with a Change prefix.
        waitFor(() -> row(list, R.id.timeView, "Change: 2026-05-06 to 2026-05-06") >= 0);
        // Application 502 is either gone or still has status 1.
        assertFalse(data.leaves.stream().anyMatch(l -> l.id.equals("502") && !"1".equals(l.status)));
    }

    @Test
    public void theStaffSearchHiddenBeforeItsViewExists() {
        // Passes if setting the hint before the fragment has a view throws nothing.
        new SearchStaffsFragment().setUserVisibleHint(false); // as a pager does when it creates the page
    }
}
