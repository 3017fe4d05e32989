/*
 * Robolectric tests of the user's own sign card screens: the list with its status filter, the
 * create activity, and the detail screen with its revoke and delete buttons. Navigation goes
 * through the HomeScreens helpers shared with the overtime tests (open, tap, next, start, wheel,
 * row). Every check compares what the screens show with what the in-process server keeps in
 * Data.signcards. Each test gets a fresh AppSetup and stops it in tearDown.
 */
package com.pelrotia.vantop.ui.signcard;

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

import java.time.LocalDate;
import java.util.ArrayList;

import hrserver.Data;

import static com.pelrotia.vantop.ui.overtime.HomeScreens.next;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.open;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.row;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.start;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.tap;
import static com.pelrotia.vantop.ui.overtime.HomeScreens.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Own sign cards from the "my" tab: zhao (E1004) has 701 pending, 702 approved and 703 refused;
 * li (E1003) applies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class SigncardScreensTest {
    private final AppSetup setup;
    private HomeActivity home;

    public SigncardScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Logs in and opens the "signcard" entry of tab 2; the returned fragment is the one the tests
    // compare against the controller's current fragment.
    private SigncardListFragment list(String user, String pass) throws Exception {
        home = setup.home(user, pass);
        return open(home, 2, "signcard");
    }

    // Returns null once the server has removed the card, which the delete loop checks with
    // assertNull.
    private Data.Signcard signcard(String id) {
        return setup.server.data.signcards.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null);
    }

    @Test
    public void listsTheSignCardsOfAStatus() throws Exception {
        SigncardListFragment list = list("zhao", "zhao123");
        ListView rows = list.listView.getRefreshableView();
        // row gives the list position of a card, or -1 when it is absent. Header count + 2 means
        // 703 is the third data row, after 701 and 702.
        AppSetup.waitFor(() -> row(rows, "703") == rows.getHeaderViewsCount() + 2);
        list.getView().findViewById(R.id.advancedlayout).performClick();
        list.getView().findViewById(R.id.new_option).performClick();
        // Index 3 of the status wheel leaves a single data row, 703, shown as Refused.
        wheel(R.id.wheel_ok, R.id.wheel_view, 3);
        list.getView().findViewById(R.id.confirm_button).performClick();
        AppSetup.waitFor(() -> row(rows, "701") < 0);
        assertEquals(1, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // getChildAt counts only laid-out rows, so the list position is turned into a child index
        // by subtracting the first visible position.
        View refused = rows.getChildAt(row(rows, "703") - rows.getFirstVisiblePosition());
        assertEquals("2026-04-20  08:40 Out on business Refused", ((TextView) refused.findViewById(R.id.date_text)).getText()
                + " " + ((TextView) refused.findViewById(R.id.reason_txt)).getText()
                + " " + ((TextView) refused.findViewById(R.id.status_txt)).getText());
    }

    @Test
    public void applyForAMissedPunch() throws Exception {
        list("li", "li123").getView().findViewById(R.id.add).performClick();
        SigncardCreateActivity create = start(SigncardCreateActivity.class, home);
        // The form loads li's card number C1003 from the server; the test waits for it so later
        // checks don't race that load.
        AppSetup.waitFor(() -> "C1003".equals(create.cardNumberTxt.getText().toString()));
        create.rightBtn.performClick();
        assertEquals(create.getString(R.string.please_pickerTime), ShadowToast.getTextOfLatestToast());

        create.terminalRl.performClick();
        // Wheel indexes come from the key order of the server's terminal and reason maps, so
        // picking "T2" and "BROKEN" does not depend on a fixed position.
        wheel(R.id.wheel_ok, R.id.wheel_view, new ArrayList<>(setup.server.data.company.terminals.keySet()).indexOf("T2"));
        create.reasonRl.performClick();
        wheel(R.id.wheel_ok, R.id.wheel_view, new ArrayList<>(setup.server.data.company.reasons.keySet()).indexOf("BROKEN"));
        create.remarkEdt.setText("Reader was off");
        create.timeRl.performClick();
        wheel(R.id.btn_sure, R.id.year, 11);
        // The server refuses this time with its own message, and the activity stays open for
        // another try.
        create.rightBtn.performClick();
        AppSetup.waitFor(() -> "A sign card is for a punch in the past".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());

        create.timeRl.performClick();
        // Arguments come as pairs of wheel id and index, all confirmed by btn_sure; year index 8
        // gives the previous year, as the assertion below checks.
        wheel(R.id.btn_sure, R.id.year, 8, R.id.hour, 8, R.id.minute, 47);
        String picked = create.dataTxt.getText().toString();
        assertEquals(LocalDate.now().getYear() - 1 + "", picked.substring(0, 4));
        create.rightBtn.performClick();
        AppSetup.waitFor(create::isFinishing);
        assertEquals("Sign card sent", ShadowToast.getTextOfLatestToast());
        Data.Signcard sent = setup.server.data.signcards.get(setup.server.data.signcards.size() - 1);
        // picked.substring(0, 11) is the date plus its trailing space, which keeps the date and
        // the 08:47 time apart. The card is stored with status 0 and a first step waiting on
        // E1002.
        assertEquals("E1003 C1003 " + picked.substring(0, 11) + "08:47 T2 BROKEN Reader was off E1002 0", sent.staffNo
                + " " + sent.cardNo + " " + sent.date + " " + sent.time + " " + sent.termNo + " " + sent.reason + " " + sent.remark + " " + sent.steps.get(0).staffNo + " " + sent.status);
    }

    @Test
    public void viewRevokeAndDeleteSignCards() throws Exception {
        SigncardListFragment list = list("zhao", "zhao123");
        ListView rows = list.listView.getRefreshableView();
        tap(rows, "702");
        SigncardDetailFragment approved = next(home, SigncardDetailFragment.class);
        AppSetup.waitFor(() -> "2026-05-12 17:31".equals(approved.dataTxt.getText().toString()));
        assertEquals("E1004 C1004 Warehouse gate Card reader broken", approved.staffNoTxt.getText() + " "
                + approved.cardNumberTxt.getText() + " " + approved.terminalTxt.getText() + " " + approved.reasonTxt.getText());
        // An approved card offers no action, so its right button is hidden.
        assertEquals(View.GONE, approved.rightBtn.getVisibility());
        home.onBackPressed();

        // The pending 701 offers revoke and the refused 703 offers delete; either button removes
        // the card from the server and from the list.
        for (String id : new String[]{"701", "703"}) {
            // Each round starts only after the list is on top again, so tap finds the rows in the
            // list shown.
            AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == list);
            tap(rows, id);
            SigncardDetailFragment detail = next(home, SigncardDetailFragment.class);
            String button = home.getString(id.equals("701") ? R.string.revoke : R.string.delete);
            AppSetup.waitFor(() -> button.equals(detail.rightBtn.getText().toString()));
            detail.rightBtn.performClick();
            AppSetup.waitFor(() -> HomeScreens.controller(home).fragment() == list);
            assertNull(signcard(id));
            assertEquals(-1, row(rows, id));
        }
    }
}
