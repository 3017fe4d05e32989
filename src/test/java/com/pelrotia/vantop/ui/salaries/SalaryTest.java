/*
 * Tests of li's salary screen, reached through HomeScreens.open on tab index 2 and unlocked with
 * the password dialog. They cover the latest slips, a year chosen from the menu, one item across
 * the months and the yearly report. open sets the home and salary fields that shown, pick and page
 * read, so it, or the same two assignments, must run first in each test. password answers the
 * latest alert dialog, shown finds the slip list inside a container, and pick drives a menu item's
 * two wheels before confirming.
 */
package com.pelrotia.vantop.ui.salaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.overtime.HomeScreens;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * li's salary behind her salary password (8888): the latest year's slips, a chosen year, one item
 * across the months, the yearly report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class SalaryTest {
    private final AppSetup setup;
    // Set by open or by the test itself; null until then.
    private HomeActivity home;
    private SalaryFragment salary;

    public SalaryTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** Answers the password question. */
    private void password(String password) throws InterruptedException {
        // A one-element array lets the lambda store the dialog it finds, because a lambda may only
        // capture effectively final locals.
        AlertDialog[] asked = new AlertDialog[1];
        AppSetup.waitFor(() -> (asked[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && asked[0].isShowing());
        ((EditText) shadowOf(asked[0]).getView()).setText(password);
        // Pressing the positive button submits the text just entered.
        asked[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the record stops the next call from finding this answered dialog again, so it
        // waits for a new one.
        ShadowAlertDialog.reset();
    }

    /** Opens the salary screen and gives the password; returns the slips shown. */
    private ExpandableListView open() throws Exception {
        home = setup.home("li", "li123");
        salary = HomeScreens.open(home, 2, "my_salary");
        password("8888");
        return shown(R.id.salary_home_container);
    }

    /** The slips a SalaryHomeFragment shows in the container. */
    private ExpandableListView shown(int container) throws InterruptedException {
        View[] list = new View[1];
        // The slip list may be missing until the fragment has inflated it, so the lookup is
        // repeated until it is found.
        AppSetup.waitFor(() -> (list[0] = salary.getView().findViewById(container).findViewById(R.id.salary_home_list)) != null);
        return (ExpandableListView) list[0];
    }

    /** Opens the menu item's picker, turns its wheels and confirms. */
    private void pick(int menuItem, int first, int second) throws InterruptedException {
        // The menu has to be opened before one of its items can be clicked.
        salary.getView().findViewById(R.id.salary_menu_open).performClick();
        salary.getView().findViewById(menuItem).performClick();
        PopupWindow[] popup = new PopupWindow[1];
        // The picker is a PopupWindow, which Robolectric records on the application's shadow.
        AppSetup.waitFor(() -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && popup[0].isShowing());
        View wheels = popup[0].getContentView();
        ((WheelView) wheels.findViewById(R.id.wheel_year)).setCurrentItem(first);
        ((WheelView) wheels.findViewById(R.id.wheel_month)).setCurrentItem(second);
        wheels.findViewById(R.id.wheel_ok).performClick();
        // Confirming the picker also hides the menu.
        assertEquals(View.GONE, salary.getView().findViewById(R.id.salary_menu).getVisibility());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theSlipsWaitForTheRightPassword() throws Exception {
        home = setup.home("li", "li123");
        salary = HomeScreens.open(home, 2, "my_salary");
        // A wrong password brings the dialog back, and only the second answer opens the slips.
        password("1234");
        password("8888"); // asked again
        ExpandableListView slips = shown(R.id.salary_home_container);
        // Eleven month groups, newest first; child 5 of the first group is the net pay.
        assertEquals(11, slips.getExpandableListAdapter().getGroupCount());
        assertEquals("2026-11", slips.getExpandableListAdapter().getGroup(0));
        // The group is expanded before its child view is built.
        slips.expandGroup(0);
        View net = slips.getExpandableListAdapter().getChildView(0, 5, true, null, slips);
        assertEquals("Net pay", text(net, R.id.salary_home_item_name));
        assertEquals("11421", text(net, R.id.salary_home_item_value));
    }

    @Test
    public void aChosenYearsSlipsOpenOnItsLastMonth() throws Exception {
        open();
        // With both wheels at index 0, the search container shows four months starting at 2025-12,
        // with the first one already expanded.
        pick(R.id.salary_menu_date, 0, 0);
        ExpandableListView slips = shown(R.id.salary_search_container);
        assertEquals(4, slips.getExpandableListAdapter().getGroupCount());
        assertEquals("2025-12", slips.getExpandableListAdapter().getGroup(0));
        assertEquals(true, slips.isGroupExpanded(0));
        // The action bar's left button removes the search fragment from its container.
        salary.getView().findViewById(R.id.actionbar_left).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.salary_search_container));
    }

    @Test
    public void oneItemSumsTheCheckedMonthsAndPullsInTheYearBefore() throws Exception {
        open();
        pick(R.id.salary_menu_project, 0, 1);
        SalaryProjPageFragment[] page = new SalaryProjPageFragment[1];
        AppSetup.waitFor(() -> (page[0] = page()) != null);
        assertEquals("Base pay", text(page[0].getView(), R.id.salary_proj_page_name));
        // Base pay over 11 months sums to 143000; unchecking the first month takes off 13000,
        // leaving 130000.
        assertEquals("Sum: 143000.00", text(page[0].getView(), R.id.salary_proj_page_sum));
        assertEquals("Months: 11", text(page[0].getView(), R.id.salary_proj_page_monthNum));
        ListView months = page[0].pullToRefreshView.getRefreshableView();
        months.getAdapter().getView(months.getHeaderViewsCount(), null, months).findViewById(R.id.salary_project_page_check)
                .performClick();
        assertEquals("Sum: 130000.00", text(page[0].getView(), R.id.salary_proj_page_sum));

        ((SalaryProjectFragment) home.getSupportFragmentManager().findFragmentById(R.id.salary_search_container))
                .onPullDownToRefresh(page[0].pullToRefreshView);
        // A page different from the earlier one marks the reload.
        AppSetup.waitFor(() -> page() != null && page() != page[0]);
        // The 3 added months bring in 35000, so the sum becomes 178000 over 14 months, with every
        // month counted again.
        assertEquals("Sum: 178000.00", text(page().getView(), R.id.salary_proj_page_sum));
        assertEquals("Months: 14", text(page().getView(), R.id.salary_proj_page_monthNum));
    }

    @Test
    public void aPickerReplyAfterLeavingIsDropped() throws Exception {
        open();
        pick(R.id.salary_menu_date, 0, 0);
        // Leaving before the picker's reply is handled; settling and idling then let that reply
        // arrive, and it must not add a search fragment.
        home.onBackPressed(); // before the reply is handled
        AppSetup.settle();
        ShadowLooper.idleMainLooper();
        assertEquals(null, home.getSupportFragmentManager().findFragmentById(R.id.salary_search_container));
    }

    /** The page shown of one item across the months. */
    private SalaryProjPageFragment page() {
        // The visible page is the first SalaryProjPageFragment whose user-visible hint is set and
        // whose view exists. It returns null when there is none, which keeps waitFor waiting.
        for (Fragment each : home.getSupportFragmentManager().getFragments()) {
            if (each instanceof SalaryProjPageFragment && each.getUserVisibleHint() && each.getView() != null) {
                return (SalaryProjPageFragment) each;
            }
        }
        return null;
    }

    @Test
    public void theYearlyReportSumsEachItem() throws Exception {
        open();
        // A first wheel index of 1 gives the report for 2026.
        pick(R.id.salary_menu_year, 1, 0);
        View[] report = new View[1];
        // The report is ready once its total text view exists.
        AppSetup.waitFor(() -> (report[0] = salary.getView().findViewById(R.id.year_total_txt)) != null);
        View year = salary.getView().findViewById(R.id.salary_search_container);
        assertEquals("Income in 2026", text(year, R.id.year_explain_txt));
        assertEquals("Net pay of the year: 128331", text(year, R.id.year_total_txt));
        ListView items = (ListView) year.findViewById(R.id.month_list);
        assertEquals(6, items.getAdapter().getCount());
        // The first of the six items totals 143000.
        assertEquals("143000", text(items.getAdapter().getView(0, null, items), R.id.salary_year_value));
    }
}
