/*
 * Tests the contacts picker that wang opens from the messages tab's action-bar button. It uses the
 * Ui helpers to tap, and to read each row as its shown texts joined by "|". Server names are
 * changed before the screen loads, so the rows reflect them. Rows are sorted by the sound of the
 * name: Chinese names fall under the letter of their Latin spelling, and only the first row of
 * each letter shows that letter.
 */
package com.pelrotia.vantop.ui.messages;

import static com.pelrotia.vantop.ui.organizations.Ui.rows;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.organizations.Ui;
import com.pelrotia.vantop.view.SideSelector;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Picking colleagues with the contacts picker, opened from the messages tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ContactsPickerTest {
    private final AppSetup setup;

    public ContactsPickerTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    @Test
    public void pickColleaguesSortedByTheSoundOfTheirNames() throws Exception {
        // Chinese names for E1006 and E1004 must sort under S and Z and still be found by a Latin
        // search.
        setup.server.data.staff("E1006").chName = "孙浩";
        setup.server.data.staff("E1004").chName = "赵磊";
        HomeActivity home = setup.home("wang", "wang123");
        Ui.tap(Ui.tab(home, 1).findViewById(R.id.actionbar_right));
        ContactsFragment contacts = Ui.top(home, ContactsFragment.class);
        // Five colleagues besides wang. Liu Yang shares Li Ming's L, so that row has no letter.
        AppSetup.waitFor(() -> rows(contacts.listView).size() == 5);
        assertEquals(Arrays.asList("C|Chen Jie|General Manager", "L|Li Ming|Software Engineer", "Liu Yang|HR Specialist",
                "S|孙浩|Sales Representative", "Z|赵磊|Test Engineer"), rows(contacts.listView));
        // "sunh" matches the start of 孙浩's Latin spelling, leaving one row.
        contacts.searchEditView.setText("sunh");
        assertEquals(Arrays.asList("S|孙浩|Sales Representative"), rows(contacts.listView));
        contacts.searchEditView.setText("");

        // the A-Z bar: a touch on S shows the letter and goes to its first row
        SideSelector side = contacts.sideSelector;
        // The bar splits its height among 26 letters. S is the 19th, index 18, so 18.5/26 of the
        // height is the middle of its slot.
        float y = side.getHeight() * (18.5f / 26);
        long t = SystemClock.uptimeMillis();
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("S", ((TextView) side.getDialogText()).getText().toString());
        // S starts at adapter position 3: Chen Jie 0, Li Ming 1, Liu Yang 2, 孙浩 3.
        assertEquals(3, contacts.adapter.getPositionForSection('S'));

        // a checked colleague shows as a chip; a tap on the chip unchecks them
        Ui.tapRow(contacts.listView, "Li Ming");
        Ui.tapRow(contacts.listView, "孙浩");
        // Two checked colleagues give three children in selectViews. Tapping child 0, Li Ming's
        // chip, leaves two and unchecks row 1.
        assertEquals(3, contacts.selectViews.getChildCount());
        assertEquals(true, ((CheckBox) Ui.row(contacts.listView, 1).findViewById(R.id.contacts_check)).isChecked());
        Ui.tap(contacts.selectViews.getChildAt(0));
        assertEquals(2, contacts.selectViews.getChildCount());
        assertEquals(false, ((CheckBox) Ui.row(contacts.listView, 1).findViewById(R.id.contacts_check)).isChecked());

        // OK hands the picked colleague to the messages tab, which opens the chat
        Ui.tap(contacts.okButton);
        UsersMessagesFragment chat = Ui.top(home, UsersMessagesFragment.class);
        // Only 孙浩 is still checked, so the chat opens with that name as its title.
        assertEquals("孙浩", ((TextView) chat.getView().findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void aSingleColleagueIsFoundBySearch() throws Exception {
        HomeActivity home = setup.home("wang", "wang123");
        // colleagues without a name are left out: Sun Hao is the only one
        for (Data.Staff staff : setup.server.data.staff) {
            if (!staff.no.equals("E1006")) {
                staff.chName = "";
            }
        }
        Ui.tap(Ui.tab(home, 1).findViewById(R.id.actionbar_right));
        ContactsFragment contacts = Ui.top(home, ContactsFragment.class);
        // Wait for the single loaded row before filtering; "Sun" keeps it, with its letter S.
        AppSetup.waitFor(() -> rows(contacts.listView).size() == 1);
        contacts.searchEditView.setText("Sun");
        assertEquals(Arrays.asList("S|Sun Hao|Sales Representative"), rows(contacts.listView));
    }
}
