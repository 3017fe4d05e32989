package com.pelrotia.vantop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.ui.manages.ManageFragment;
import com.pelrotia.vantop.ui.messages.MessagesFragment;
import com.pelrotia.vantop.ui.my.MyFragment;
import com.pelrotia.vantop.ui.settings.SettingsFragment;
import com.pelrotia.vantop.ui.task.TaskFragment;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class HomeActivityTest {
    // A new AppSetup per test instance, and JUnit makes a new instance for each test, so each test
    // gets its own server.
    private final AppSetup setup;

    public HomeActivityTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    private HomeActivity home(String user, String pass) throws Exception {
        return setup.home(user, pass);
    }

    // Reads the count on one tab's indicator from the msgNum view inside that tab's view, giving
    // "" when that view is not VISIBLE, so a hidden badge compares equal only to an empty string.
    private static String badge(HomeActivity home, int tab) {
        TextView num = (TextView) home.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.msgNum);
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
    }

    // Collects the tags of the visible children of a flow layout, in child order; hidden entries
    // are skipped, so the list holds only what is shown, for example [my_salary, my_vacation].
    private static List<Object> tags(HomeActivity home, int flowId) {
        ViewGroup flow = (ViewGroup) home.findViewById(flowId);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (flow.getChildAt(i).getVisibility() == View.VISIBLE) {
                tags.add(flow.getChildAt(i).getTag());
            }
        }
        return tags;
    }

    @Test
    public void theFiveTabsOpenTheirScreens() throws Exception {
        HomeActivity home = home("wang", "wang123");
        FragmentTabHost tabs = home.getTabHost();
        // The expected fragment for tab i, in tab order; each click is followed by idling the
        // looper so the fragment transaction has run before findFragmentById is checked.
        Class<?>[] screens = {TaskFragment.class, MessagesFragment.class, MyFragment.class, ManageFragment.class,
                SettingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, tabs.getCurrentTab());
            assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.tabcontent).getClass());
        }
    }

    @Test
    public void theApprovalPollSetsTheBadgesAndPreferences() throws Exception {
        HomeActivity home = home("wang", "wang123");
        // Counts are taken from the server's data for E1002, the staff the login "wang" resolves
        // to (LoginActivityTest asserts the uid), so the expectations match what the poll fetches.
        Data data = setup.server.data;
        int car = data.awaiting(data.signcards, "E1002").size();
        int att = data.awaiting(data.overtimes, "E1002").size();
        int lea = data.awaiting(data.leaves, "E1002").size();
        SharedPreferences approval = home.getSharedPreferences("approval", Context.MODE_PRIVATE);
        // The poll's reply is handled on the main looper, so the test loops it until the
        // hasVacation key exists before reading any value.
        AppSetup.waitFor(() -> approval.contains("hasVacation"));
        assertTrue(approval.getBoolean("hasVacation", false));
        assertEquals(lea, approval.getInt("vacationCount", -1));
        assertEquals(att, approval.getInt("overtimeCount", -1));
        assertEquals(car, approval.getInt("signcardCount", -1));
        // Both the manage tab (3) and the task tab (0) are expected to show the sum: with 2 sign
        // cards, 1 overtime and 3 leaves, both read "6".
        assertEquals(String.valueOf(car + att + lea), badge(home, 3));
        assertEquals(String.valueOf(car + att + lea), badge(home, 0));

        data.leaves.clear();
        data.overtimes.clear();
        // Moves the main looper's clock sixteen seconds ahead so delayed work due in that span,
        // the next poll the test relies on, runs; the wait ends once the stored leave count is 0,
        // and tab 3 then shows only the sign cards, "2" in the example above.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        AppSetup.waitFor(() -> approval.getInt("vacationCount", -1) == 0);
        assertEquals(String.valueOf(car), badge(home, 3));
    }

    @Test
    public void theModuleListDecidesTheMenus() throws Exception {
        // The expected tags below show company modules filling the self-service grid on tab 2,
        // except Organization, which lands in the manage grid on tab 3 beside my_approval from the
        // staff's own LeaveApproval.
        setup.server.data.company.modules = new ArrayList<>(Arrays.asList("MySalary", "MyVacation", "Organization"));
        setup.server.data.staff("E1002").modules = new ArrayList<>(Arrays.asList("LeaveApproval"));
        HomeActivity home = home("wang", "wang123");
        home.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("my_salary", "my_vacation"), tags(home, R.id.vt_new));
        home.getTabHost().setCurrentTab(3);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("organization", "my_approval"), tags(home, R.id.fll_mag));

        // started again from the launcher with the stored account: no login, the server's new list
        setup.server.data.company.modules = new ArrayList<>(Arrays.asList("MyShare", "MySalary"));
        // The splash reads the stored account and starts HomeActivity itself; setup.home destroys
        // the first home screen before opening the one the splash started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        HomeActivity again = setup.home(AppSetup.nextStarted());
        // Waits until the stored serverList holds the server's new list, which starts with
        // MyShare; the grid below still lists my_salary before share, so its order is not the
        // server's order.
        AppSetup.waitFor(() -> again.getSharedPreferences("config", Context.MODE_PRIVATE).getString("serverList", "").startsWith("MyShare"));
        again.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("my_salary", "share"), tags(again, R.id.vt_new));

        // the self-service screen fetching the list itself rebuilds its grid
        setup.server.data.company.modules = new ArrayList<>(Arrays.asList("MyVacation", "MyShare"));
        ((MyFragment) again.getSupportFragmentManager().findFragmentById(R.id.tabcontent)).getServerData();
        // getServerData is called directly on the tab 2 fragment; its result is applied on the
        // main looper, so the check loops until the grid shows the new list.
        AppSetup.waitFor(() -> tags(again, R.id.vt_new).equals(Arrays.asList("my_vacation", "share")));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        HomeActivity home = home("li", "li123");
        // Runs delayed main-looper work due in the next three seconds before the presses; the
        // clock then stays still, so both presses below fall inside one two-second window.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // The first press only leaves the activity running; the second is expected to finish it
        // and call System.exit, which this security manager turns into a SecurityException so the
        // test JVM keeps running, while checkPermission allows everything else, including putting
        // the old manager back.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            home.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertTrue(home.isFinishing());
        } finally {
            // Restores the previous manager even when an assertion has failed.
            System.setSecurityManager(none);
        }
    }
}
