/*
 * Drives the help-request screens through Robolectric against the test server that AppSetup
 * starts. Each test logs in with setup.home, opens the help list from the third tab, and waits for
 * the adapter to fill before acting. The field home is set by help and read by top, so top only
 * works after help has run. After each UI step the main looper is idled, so queued fragment
 * transactions and callbacks run before the next assertion.
 */
package com.pelrotia.vantop.ui.help;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.messages.ContactsFragment;
import com.pelrotia.vantop.ui.messages.PickContacts;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Help requests from the "my" tab: browsing and searching them, and posting one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class HelpScreensTest {
    // Built in the constructor, and JUnit makes a new instance for each test, so every test gets
    // its own setup; tearDown stops it.
    private final AppSetup setup;
    private HomeActivity home;

    public HelpScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Returns the fragment in the activity's content container, which is the screen pushed over
    // the tabs, or null when none is pushed. Idling first lets pending transactions commit;
    // without it the previous screen would come back.
    private Fragment top() {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Logs in and opens the help requests from the "my" tab. */
    private HelpFragment help(String user, String pass) throws Exception {
        home = setup.home(user, pass);
        // Tab index 2 holds the menu item tagged help. Idling lets the tab's fragment attach
        // before tabcontent is searched.
        home.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tabcontent).findViewWithTag("help").performClick();
        HelpFragment help = (HelpFragment) top();
        // The list loads asynchronously, so callers get the fragment only once a row is there.
        AppSetup.waitFor(() -> help.adapter.getCount() > 0);
        return help;
    }

    @Test
    public void theRequestsAreBrowsedAndSearched() throws Exception {
        HelpFragment help = help("wang", "wang123");
        assertEquals("H1", help.adapter.getItem(0).topicId);
        // wang sees exactly one request, H1. Its receivers row joins the server's names for E1002
        // and E1004 with a comma and a space.
        assertEquals(1, help.adapter.getCount());
        View row = help.adapter.getView(0, null, new ListView(home));
        assertEquals(View.VISIBLE, row.findViewById(R.id.recivers).getVisibility());
        assertEquals(setup.server.data.name("E1002") + ", " + setup.server.data.name("E1004"), ((TextView) row.findViewById(R.id.reciver_names)).getText().toString());
        help.getView().findViewById(R.id.search).performClick();
        TextView keyword = (TextView) help.getView().findViewById(R.id.serch_context);
        keyword.setText("projector");
        // The search fires on the IME search action, not on text change. The keyword matches
        // nothing, so the adapter empties and the no-data panel shows.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppSetup.waitFor(() -> help.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, help.getView().findViewById(R.id.not_data_rl).getVisibility());

        // a pull while the server is down: the request fails and the indicator stops
        setup.server.stop();
        // setRefreshing puts the list in its refreshing state, and then the pull listener is
        // called directly. With the server stopped the request fails, and the failure path must
        // show the toast and end the refreshing state.
        help.listView.setRefreshing();
        help.onPullDownToRefresh(help.listView);
        AppSetup.waitFor(() -> home.getString(R.string.request_failure).equals(ShadowToast.getTextOfLatestToast()));
        AppSetup.settle();
        assertFalse("the pull indicator still spins", help.listView.isRefreshing());
    }

    @Test
    public void aRequestIsPostedToItsReceivers() throws Exception {
        HelpFragment help = help("li", "li123");
        help.getView().findViewById(R.id.add).performClick();
        View form = top().getView();
        assertEquals(home.getString(R.string.title_create_help), ((TextView) form.findViewById(R.id.actionbar_title)).getText().toString());
        ((TextView) form.findViewById(R.id.et_sendmessage)).setText("Who has a spare monitor cable?");
        // The first send has text but no receiver yet, so it only shows the announcement toast.
        form.findViewById(R.id.right_btn).performClick();
        assertEquals(home.getString(R.string.toast_send_receiver_announcement), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.btn_select_user).performClick();
        PickContacts.pick((ContactsFragment) top(), "Wang Fang");
        form.findViewById(R.id.right_btn).performClick();
        // Posting pops back to the help list, which reloads to two rows with the new post first.
        AppSetup.waitFor(() -> top() == help && help.adapter.getCount() == 2);
        // The last post the server holds is the one just sent, so its kind, content and receivers
        // can be checked.
        Data.Post post = setup.server.data.posts.get(setup.server.data.posts.size() - 1);
        assertEquals("2", post.kind);
        assertEquals("Who has a spare monitor cable?", post.content);
        assertEquals(Arrays.asList("E1002"), post.receivers);
        assertEquals(post.id, help.adapter.getItem(0).topicId);
    }
}
