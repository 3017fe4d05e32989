/*
 * Robolectric tests of the task tab, whose pager holds the to-do list on page 0 and the notices on
 * page 1. rows() polls a list until it lays out a given number of rows that have a reason text,
 * and open() taps a row, records the screen it opens and goes back, so several rows can be checked
 * in a row. The tests also cover paging, keyword and date search, and deleting notices by swipe or
 * long press, with results checked against the in-process server's Data.
 */
package com.pelrotia.vantop.ui.task;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.approvals.ApprovalDetailsFragment;
import com.pelrotia.vantop.ui.overtime.OvertimeListFragment;
import com.pelrotia.vantop.ui.overtimeapproval.OvertimeApprovalDetailFragment;
import com.pelrotia.vantop.ui.signcardapproval.SigncardApprovalsFragment;
import com.pelrotia.vantop.ui.vacations.ApplyDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The task tab: the to-do list and where its rows lead, its search, and the notices with their
 * delete menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class TaskScreensTest {
    private final AppSetup setup;

    public TaskScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** The texts of a list's rows, once it shows count of them. */
    private static List<String> rows(ListView list, int count) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        AppSetup.waitFor(() -> {
            texts.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = (TextView) list.getChildAt(i).findViewById(R.id.reason_txt);
                if (text != null) {
                    texts.add(text.getText().toString());
                }
            }
            return texts.size() == count;
        });
        return texts;
    }

    /** Taps the row showing this text and returns the screen it opens. */
    private static Fragment open(HomeActivity home, ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView reason = (TextView) row.findViewById(R.id.reason_txt);
            if (reason != null && reason.getText().toString().startsWith(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        ShadowLooper.idleMainLooper();
        Fragment screen = home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Going back puts the task list on top again, so the next call finds its rows.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The list of the task tab's page: 0 to-dos, 1 notices. */
    private static ListView list(HomeActivity home, int page) {
        // The pager's children are taken in page order: child 0 is the to-do page, child 1 the
        // notices.
        ViewGroup pager = (ViewGroup) home.findViewById(R.id.my_type_pager);
        return (ListView) pager.getChildAt(page).findViewById(android.R.id.list);
    }

    @Test
    public void eachToDoOpensItsScreen() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        ListView todo = list(home, 0);
        // The three to-dos are listed in this order: the sign card, then the overtime, then the
        // leave.
        assertEquals(Arrays.asList("Zhao Lei applied for a sign card for 2026-06-04 09:02",
                "Li Ming applied for overtime on 2026-06-03 18:00-21:00",
                "Zhao Lei applied for Annual leave 2026-06-10 - 2026-06-11 (2d)"), rows(todo, 3));
        // Each kind of to-do opens its own screen; a sign card leads to the approvals list rather
        // than to a detail screen.
        assertTrue(open(home, todo, "Zhao Lei applied for Annual") instanceof ApprovalDetailsFragment);
        assertTrue(open(home, todo, "Li Ming applied for overtime") instanceof OvertimeApprovalDetailFragment);
        assertTrue(open(home, todo, "Zhao Lei applied for a sign card") instanceof SigncardApprovalsFragment);
    }

    @Test
    public void aNoticeOnTheToDoListOpensTheOwnApplication() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        ListView todo = list(home, 0);
        rows(todo, 3);
        assertTrue(open(home, todo, "Your Sick leave") instanceof ApplyDetailsFragment);
        // li's own notices lead to her leave application and to her overtime list.
        assertTrue(open(home, todo, "Your overtime on 2026-04-08") instanceof OvertimeListFragment);
    }

    @Test
    public void theListIsPagedAndSearchedByKeywordAndDates() throws Exception {
        // With two items per page, the first load shows two of the three to-dos and a pull-up
        // brings the third.
        setup.server.data.pageSize = 2;
        HomeActivity home = setup.home("wang", "wang123");
        ListView todo = list(home, 0);
        rows(todo, 2);
        TaskListFragment page = null;
        // The to-do page is found among the child fragments of the fragment in R.id.tabcontent; if
        // several match, the last one wins.
        for (Fragment each : home.getSupportFragmentManager().findFragmentById(R.id.tabcontent).getChildFragmentManager().getFragments()) {
            page = each instanceof TaskListFragment ? (TaskListFragment) each : page;
        }
        assertEquals(PullToRefreshBase.Mode.BOTH, page.listView.getMode());
        page.onPullUpToRefresh(page.listView);
        rows(todo, 3);
        // the last page
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, page.listView.getMode());

        AppSetup.click(home, "Search");
        EditText keyword = (EditText) home.findViewById(R.id.serch_context);
        keyword.setText("zhao");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lowercase "zhao" keeps both of Zhao Lei's to-dos.
        rows(todo, 2);

        AppSetup.click(home, "Advanced");
        TextView start = (TextView) home.findViewById(R.id.start_time);
        // No start date is set at first; the field shows only the hint "None".
        assertEquals("", start.getText().toString());
        assertEquals("None", start.getHint().toString());
        home.findViewById(R.id.start_time_ll).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so month 5 is written as "-06-" in the field.
        picker.updateDate(2026, 5, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2026-06-02", start.getText().toString());
        home.findViewById(R.id.confirm_button).performClick();
        // The start date together with the keyword leaves only the sign card to-do.
        assertEquals(Arrays.asList("Zhao Lei applied for a sign card for 2026-06-04 09:02"), rows(todo, 1));

        AppSetup.click(home, "Cancel");
        // Cancel clears the start date, and the list returns to the two to-dos that match the
        // keyword.
        assertEquals("", start.getText().toString());
        rows(todo, 2);
    }

    @Test
    public void noticesAreDeletedFromTheSwipeMenuOrALongPress() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        AppSetup.click(home, "Notices");
        ListView notices = list(home, 1);
        rows(notices, 3);

        swipeDelete(notices, notices.getChildAt(0));
        AppSetup.waitFor(() -> "Message deleted".equals(ShadowToast.getTextOfLatestToast()));
        rows(notices, 2);
        // The server now holds two messages, so the swipe deletion reached it.
        assertEquals(2, setup.server.data.messages.size());

        // deleted meanwhile on another phone: the server's answer shows, the row stays
        setup.server.data.messages.removeIf(m -> m.taskNo.equals("M3"));
        notices.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu is the delete option.
        menu.getListView().performItemClick(null, 0, 0);
        AppSetup.waitFor(() -> "No such message".equals(ShadowToast.getTextOfLatestToast()));
        rows(notices, 2);
        // with no to-do left, the home screen turns to the self-service tab
        swipeDelete(notices, notices.getChildAt(0));
        AppSetup.waitFor(() -> home.getTabHost().getCurrentTab() == 2);
        // The last deletion empties the server's message list.
        assertTrue(setup.server.data.messages.isEmpty());
    }

    /** Drags the row to the left and taps Delete in the menu that comes in. */
    private static void swipeDelete(ListView list, View row) {
        // The drag runs along the row's vertical middle, from 20 px inside its right edge to x =
        // 20: one down, two moves and one up, 20 ms apart.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        int[] xs = {row.getWidth() - 20, row.getWidth() - 100, row.getWidth() - 300, 20};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        ArrayList<View> delete = new ArrayList<>();
        row.findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_TEXT);
        // A positive scrollX shows the row slid left to reveal its menu; the Delete view is then
        // found by its text inside the row.
        assertTrue(row.getScrollX() > 0);
        delete.get(0).performClick();
    }
}
