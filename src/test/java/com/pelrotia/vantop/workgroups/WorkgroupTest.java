/*
 * Drives the work group screens end to end under Robolectric. Each test logs in through the shared
 * setup and opens the work group list. It then taps views, types into search fields and confirms
 * dialogs, and checks both what the lists and titles show and what the server's Data now holds.
 * Tests may edit that Data before opening the list and read it back afterwards. Helpers wrap the
 * recurring steps: opening the list and waiting for its three rows, picking a group from the
 * title's popup menu, ticking a row's check box and pressing a dialog's positive button.
 */
package com.pelrotia.vantop.workgroups;

import static com.pelrotia.vantop.ui.organizations.Ui.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.messages.UsersMessagesFragment;
import com.pelrotia.vantop.ui.organizations.Ui;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The work group from the "my" tab, as li (E1003): members, mail and chat, groups and their members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class WorkgroupTest {
    // Expected row texts, each a name and a job title joined by a bar, in the order the full work
    // group lists them.
    private static final String WANG = "Wang Fang|Engineering Manager", ZHAO = "Zhao Lei|Test Engineer",
            LIU = "Liu Yang|HR Specialist";
    // Made anew for every test, since JUnit creates one instance per test method, so no data edits
    // leak between tests.
    private final AppSetup setup;
    private final Data data;
    private HomeActivity home;

    public WorkgroupTest() throws Exception {
        setup = new AppSetup();
        data = setup.server.data;
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so the setup is stopped even when an
        // assertion throws.
        setup.stop();
    }

    // Logs in as li and returns the list fragment once it shows all three members. It also sets
    // home, which chatTitle and the manage helpers read, so it must run before them.
    private GroupStaffsFragment open() throws Exception {
        home = setup.home("li", "li123");
        Ui.menu(home, 2, "my_work_group");
        GroupStaffsFragment group = Ui.top(home, GroupStaffsFragment.class);
        // Waits instead of asserting at once, because the rows fill in after the list loads; three
        // is the size of the full work group.
        AppSetup.waitFor(() -> rows(group.listView).size() == 3);
        return group;
    }

    /** The menu that shows. */
    private static View menu() {
        // Reads the most recently shown popup from the Robolectric application shadow, so call it
        // only after the tap that opens the wanted menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the title and, in its menu of groups, the one with this name. */
    private static void pickGroup(GroupStaffsFragment group, String name) throws Exception {
        Ui.tap(title(group));
        // The popup may appear after the tap. On a later call a popup from an earlier pick already
        // counts, so this wait only holds back the first pick.
        AppSetup.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        Ui.tapText(menu(), name);
    }

    private static TextView title(GroupStaffsFragment group) {
        return (TextView) group.getView().findViewById(R.id.actionbar_title);
    }

    private static void check(ListView list, int n) {
        // Taps the check box of row n, counted from zero, not the row itself: position 1 is the
        // second member, whose name then titles the one-person chat in the third test.
        Ui.tap(Ui.row(list, n).findViewById(R.id.group_check));
    }

    private static void confirm() {
        // Presses the positive button of the latest alert dialog, which the delete steps ask for
        // before anything changes.
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The title of the chat screen the app opened. */
    private String chatTitle() throws Exception {
        return ((TextView) Ui.top(home, UsersMessagesFragment.class).getView().findViewById(R.id.actionbar_title)).getText().toString();
    }

    @Test
    public void membersOfMyWorkGroupAndOfAGroup() throws Exception {
        GroupStaffsFragment group = open();
        assertEquals(Arrays.asList(WANG, ZHAO, LIU), rows(group.listView));
        // The filter applies without a wait: typing "Liu" leaves only the one member whose row
        // contains it.
        group.searchEditView.setText("Liu");
        assertEquals(Arrays.asList(LIU), rows(group.listView));
        group.searchEditView.setText("");

        pickGroup(group, "Release team");
        // The chosen group's members load after the pick, so this waits for its single member.
        AppSetup.waitFor(() -> rows(group.listView).equals(Arrays.asList(ZHAO)));
        assertEquals("Release team", title(group).getText().toString());
        assertEquals(View.VISIBLE, group.rightButton.getVisibility());
        Ui.tapRow(group.listView, "Zhao Lei");
        // Finding the name text on the profile on top is how the test checks that the tap opened
        // the right member.
        Ui.find(Ui.top(home, ProfileFragment.class).getView(), "Name: Zhao Lei");
    }

    @Test
    public void mailAndMessageTheCheckedMembers() throws Exception {
        GroupStaffsFragment group = open();
        Ui.tap(group.allCheck);
        assertEquals("Mail all", group.sendMailTextView.getText().toString());
        Ui.tap(group.sendMailView);
        // The first address goes into the mailto URI and the rest into EXTRA_EMAIL. Three checked
        // members therefore give one address in the URI and two in the extra.
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals("mailto:wang@demo.example", mail.getDataString());
        assertArrayEquals(new String[]{"zhao@demo.example", "liu@demo.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Ui.tap(group.sendMessageView);
        // Four names for three checked members: the title starts with a name that is not in the
        // list, followed by the members in list order.
        assertEquals("Li Ming,Wang Fang,Zhao Lei,Liu Yang", chatTitle());
    }

    @Test
    public void aMailNeedsAnAddressAndOneMemberChatsAlone() throws Exception {
        // E1004 is the member in row 1, as the group's member list later confirms. Emptying the
        // address before open() leaves the only checked member with none, so the mail tap below
        // shows a toast instead of starting an activity.
        data.staff("E1004").email = "";
        GroupStaffsFragment group = open();
        check(group.listView, 1);
        // With a single member checked, the label no longer uses its "Mail all" form.
        assertEquals("Send mail", group.sendMailTextView.getText().toString());
        Ui.tap(group.sendMailView);
        assertEquals("None of them has an e-mail address", ShadowToast.getTextOfLatestToast());
        Ui.tap(group.sendMessageView);
        // A one-member chat is titled with that member's name only, without the extra leading name
        // a group chat gets.
        assertEquals("Zhao Lei", chatTitle());
    }

    // Opens group management through the title menu and returns it once the existing group's name
    // is found on the screen.
    private GroupsManageFragment manage(GroupStaffsFragment group) throws Exception {
        pickGroup(group, "Manage groups");
        GroupsManageFragment manage = Ui.top(home, GroupsManageFragment.class);
        Ui.find(manage.getView(), "Release team");
        return manage;
    }

    // Returns the screen so a test can still read its field error after tapping done.
    private GroupNewFragment name(GroupNewFragment screen, String name) throws Exception {
        screen.editText.setText(name);
        Ui.tap(screen.doneButton);
        return screen;
    }

    @Test
    public void createRenameAndDeleteGroups() throws Exception {
        GroupStaffsFragment group = open();
        GroupsManageFragment manage = manage(group);
        Ui.tap(manage.newButton);
        name(Ui.top(home, GroupNewFragment.class), "Lunch");
        Ui.top(home, GroupsManageFragment.class);
        // The new group is appended after the existing one, at index 1, with the logged-in staff
        // number as its owner.
        Data.Group lunch = data.groups.get(1);
        assertEquals("E1003 Lunch", lunch.owner + " " + lunch.name);

        // Tapping a name's parent row opens the same naming screen, prefilled with the current
        // name, for renaming.
        Ui.tap((View) Ui.find(manage.getView(), "Lunch").getParent());
        GroupNewFragment rename = Ui.top(home, GroupNewFragment.class);
        assertEquals("Lunch", rename.editText.getText().toString());
        name(rename, "Lunch club");
        Ui.find(manage.getView(), "Lunch club");
        // The rename changed the same Data.Group object fetched before it, which is why lunch
        // shows the new name.
        assertEquals("Lunch club", lunch.name);

        // Each row has its own delete button, reached through the parent view of the name.
        Ui.tap(((View) Ui.find(manage.getView(), "Lunch club").getParent()).findViewById(R.id.deleteButton));
        confirm();
        // The row disappears only after the confirm has been handled, so this waits until the name
        // is gone.
        AppSetup.waitFor(() -> Ui.views(manage.getView(), "Lunch club").isEmpty());
        assertEquals(1, data.groups.size());
        home.onBackPressed();
        Ui.tap(title(group));
        // The menu reads All, the remaining groups and the manage entry, so a deleted group must
        // be gone from it too.
        assertEquals("All|Release team|Manage groups", Ui.texts(menu()));
    }

    @Test
    public void aGroupNeedsAName() throws Exception {
        GroupsManageFragment manage = manage(open());
        Ui.tap(manage.newButton);
        GroupNewFragment create = name(Ui.top(home, GroupNewFragment.class), "");
        // An empty name is refused on the field itself.
        assertEquals("This field is required", create.editText.getError().toString());
        name(create, "Release team");
        // A name that one of the user's groups already has is refused with a toast. The group
        // count stays at 1 and the naming screen stays on top.
        AppSetup.waitFor(() -> "You have a group of that name".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, data.groups.size());
        Ui.top(home, GroupNewFragment.class);
    }

    @Test
    public void addAndRemoveMembers() throws Exception {
        GroupStaffsFragment group = open();
        pickGroup(group, "Release team");
        AppSetup.waitFor(() -> rows(group.listView).equals(Arrays.asList(ZHAO)));
        Ui.tap(group.rightButton);
        Ui.tapText(menu(), "Add members");
        GroupStaffsAddFragment add = Ui.top(home, GroupStaffsAddFragment.class);
        // Only work group members who are not yet in the group are offered: the other two.
        AppSetup.waitFor(() -> rows(add.listView).equals(Arrays.asList(WANG, LIU)));
        Ui.tapRow(add.listView, "Liu Yang");
        // The OK label counts ticked rows, so one tapped row gives OK(1).
        assertEquals("OK(1)", add.okTextView.getText().toString());
        Ui.tap(add.okButton);
        AppSetup.waitFor(() -> rows(group.listView).equals(Arrays.asList(ZHAO, LIU)));
        // Added staff numbers are appended after the existing member in the group's server-side
        // list.
        assertEquals(Arrays.asList("E1004", "E1005"), data.groups.get(0).members);

        Ui.tap(group.rightButton);
        Ui.tapText(menu(), "Remove members");
        GroupStaffsRemoveFragment remove = Ui.top(home, GroupStaffsRemoveFragment.class);
        AppSetup.waitFor(() -> rows(remove.listView).size() == 2);
        Ui.tapRow(remove.listView, "Zhao Lei");
        // the count takes in Zhao Lei while a search hides him: select all, then Liu Yang unticked
        remove.searchEditView.setText("Liu");
        Ui.tap(remove.selectAllButton);
        // 2 = the hidden ticked member + the one visible row that select all ticked; unticking
        // position 0 below brings it to 1.
        assertEquals("OK(2)", remove.okTextView.getText().toString());
        check(remove.listView, 0);
        assertEquals("OK(1)", remove.okTextView.getText().toString());
        remove.searchEditView.setText("");
        Ui.tap(remove.okButton);
        confirm();
        AppSetup.waitFor(() -> rows(group.listView).equals(Arrays.asList(LIU)));
        // Only the ticked member was removed, so the tick hidden by the search still counted and
        // the unticked visible row stayed.
        assertEquals(Arrays.asList("E1005"), data.groups.get(0).members);

        // a long press shows a row's delete button
        pickGroup(group, "All");
        AppSetup.waitFor(() -> rows(group.listView).size() == 3);
        View row = Ui.row(group.listView, 0);
        // Calls the long-click listener directly with row 0 instead of simulating a touch gesture.
        group.listView.getOnItemLongClickListener().onItemLongClick(group.listView, row, 0, 0);
        Ui.tap(row.findViewById(R.id.group_delete));
        confirm();
        AppSetup.waitFor(() -> rows(group.listView).equals(Arrays.asList(ZHAO, LIU)));
        // The logged-in user's pool in the server data loses the deleted member and keeps the
        // other two in order.
        assertEquals(Arrays.asList("E1004", "E1005"), data.pool("E1003"));
        // a search, then clearing it, doesn't bring the deleted member back
        group.searchEditView.setText("Zhao");
        group.searchEditView.setText("");
        assertEquals(Arrays.asList(ZHAO, LIU), rows(group.listView));
    }
}
