/*
 * Tests the organisation screen as wang: the department tree, the staff pane, search, adding to
 * the work group, and paging. open reaches the screen through menu item "organization" on tab 3
 * and waits for the tree. staff reads the inner ListView of the pull-to-refresh details list.
 * Ui.rows turns each row into its shown texts joined by "|", leaving out headers and footers. The
 * test reads and changes the server data held by setup directly, such as pageSize and pool.
 */
package com.pelrotia.vantop.ui.organizations;

import static com.pelrotia.vantop.ui.organizations.Ui.rows;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The organisation from the manage tab: its tree, its search, and adding a colleague to my work group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class OrganizationTest {
    private final AppSetup setup;

    public OrganizationTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    private OrganizationFragment open(HomeActivity home) throws InterruptedException {
        Ui.menu(home, 3, "organization");
        OrganizationFragment org = Ui.top(home, OrganizationFragment.class);
        // The loaded tree closes what the details pane shows, a search's result too.
        AppSetup.waitFor(() -> ((ListView) org.getView().findViewById(R.id.organ_list)).getCount() > 0);
        return org;
    }

    private static ListView staff(HomeActivity home) {
        // The details pane is a pull-to-refresh wrapper; its refreshable view is the ListView
        // holding the staff rows.
        return ((PullToRefreshListView) home.findViewById(R.id.org_details_list)).getRefreshableView();
    }

    @Test
    public void browseTheTreeToAColleague() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        OrganizationFragment org = open(home);
        ListView top = (ListView) org.getView().findViewById(R.id.organ_list);
        Ui.tapRow(top, "Research and Development");
        ListView staff = staff(home);
        // Under Research and Development the only staff row is Wang Fang, with Add to group. App
        // Team is not among the rows, so it is tapped by its text elsewhere in the list.
        AppSetup.waitFor(() -> rows(staff).equals(Arrays.asList("Wang Fang|Engineering Manager|Add to group")));
        Ui.tapText(staff, "App Team");
        AppSetup.waitFor(() -> rows(staff).size() == 2);
        // Neither App Team row shows Add to group.
        assertEquals(Arrays.asList("Li Ming|Software Engineer", "Zhao Lei|Test Engineer"), rows(staff));
        // Tapping a colleague pushes their profile, recognised by its "Name:" line.
        Ui.tapRow(staff, "Li Ming");
        ProfileFragment profile = Ui.top(home, ProfileFragment.class);
        Ui.find(profile.getView(), "Name: Li Ming");

        // up a level again: Wang Fang's row reuses one of a colleague in my work group, and offers her
        home.onBackPressed();
        // Back on the list, tapping the department's text loads its staff again.
        Ui.tapText(staff, "Research and Development");
        AppSetup.waitFor(() -> !Ui.views(staff, "Wang Fang").isEmpty());
        // texts joins the whole list, headers included, so the department and App Team texts come
        // before Wang Fang's row.
        assertEquals("Research and Development|App Team|Wang Fang|Engineering Manager|Add to group", Ui.texts(staff));
    }

    private static void search(OrganizationFragment org, String key) {
        EditText box = (EditText) org.getView().findViewById(R.id.org_search_editText);
        box.setText(key);
        // The search runs on an Enter key-up event only.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchFindsColleaguesAndDepartments() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        OrganizationFragment org = open(home);
        search(org, "sales");
        AppSetup.waitFor(() -> home.findViewById(R.id.org_search_list) != null);
        ListView found = (ListView) home.findViewById(R.id.org_search_list);
        // Colleagues are listed before departments. The Sales department row also shows its
        // company.
        assertEquals(Arrays.asList("Sun Hao|Sales Representative", "Sales|Demo Trading Co."), rows(found));
        // Tapping the department loads its staff into the details pane, which is waited for
        // because it appears only then.
        Ui.tapRow(found, "Sales");
        AppSetup.waitFor(() -> home.findViewById(R.id.org_details_list) != null
                && rows(staff(home)).equals(Arrays.asList("Sun Hao|Sales Representative|Add to group")));

        search(org, "nobody");
        // A search with no match shows the "No data" toast.
        AppSetup.waitFor(() -> "No data".equals(ShadowToast.getTextOfLatestToast()));
        search(org, "Zhao");
        AppSetup.waitFor(() -> rows((ListView) home.findViewById(R.id.org_search_list)).size() == 1);
        // A colleague found by search opens their profile.
        Ui.tapRow((ListView) home.findViewById(R.id.org_search_list), "Zhao Lei");
        Ui.find(Ui.top(home, ProfileFragment.class).getView(), "Name: Zhao Lei");
    }

    @Test
    public void addAColleagueToMyWorkGroup() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        Ui.tapRow((ListView) open(home).getView().findViewById(R.id.organ_list), "Management");
        ListView staff = staff(home);
        AppSetup.waitFor(() -> rows(staff).equals(Arrays.asList("Chen Jie|General Manager|Add to group")));
        // Tapping Add to group removes the button from Chen Jie's row once the server has
        // answered.
        Ui.tapText(Ui.row(staff, 0), "Add to group");
        AppSetup.waitFor(() -> rows(staff).equals(Arrays.asList("Chen Jie|General Manager")));
        // The server's pool for E1002 now ends with E1001, after E1003 and E1004.
        assertEquals(Arrays.asList("E1003", "E1004", "E1001"), setup.server.data.pool("E1002"));
    }

    @Test
    public void staffPagesLoadOnPullUpUntilTheLast() throws Exception {
        // One staff row per page, so App Team's two members take two pages.
        setup.server.data.pageSize = 1;
        HomeActivity home = setup.home("wang", "wang123");
        Ui.tapRow((ListView) open(home).getView().findViewById(R.id.organ_list), "Research and Development");
        ListView staff = staff(home);
        Ui.tapText(staff, "App Team");
        AppSetup.waitFor(() -> rows(staff).equals(Arrays.asList("Li Ming|Software Engineer")));
        PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.org_details_list);
        // While more pages remain, the list pulls only from the end; after the last page, pulling
        // is disabled.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, pull.getMode());
        // Drags up over the details list as a user does, which loads the next page.
        Ui.pullUp(pull);
        AppSetup.waitFor(() -> rows(staff).size() == 2);
        assertEquals("Zhao Lei|Test Engineer", rows(staff).get(1));
        assertEquals(PullToRefreshBase.Mode.DISABLED, pull.getMode());
    }
}
