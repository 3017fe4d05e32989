/*
 * Tests of the My collection screen, opened from the settings tab, checked against the server's
 * posts. collection switches to tab index 4, taps row 4 of group_list, then the screen's
 * share_collection view, and waits for rows to load. The tests check that the collected post S1 is
 * listed, that a comment updates its row, and that a post collected from the share list through
 * ShareTest's helpers shows up and can be removed again. top idles the main looper before reading
 * the fragment in android.R.id.content, so fragment changes already committed are applied first.
 */
package com.pelrotia.vantop.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.ui.share.ShareTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * My collection from the settings tab, against the HR server stand-in: li keeps share post S1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class CollectionTest {
    private final AppSetup setup;

    public CollectionTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    // Idling first makes sure any committed fragment transaction is on screen before the lookup.
    private static Fragment top(HomeActivity home) {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens My collection from the settings tab. */
    private static ShareCollectionFragment collection(HomeActivity home) throws Exception {
        home.getTabHost().setCurrentTab(4);
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) home.findViewById(R.id.group_list);
        // below the weather header: push, password, language, collection
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, rows.getAdapter().getItemId(4));
        // The tapped row opens a screen whose share_collection view leads to the collection.
        top(home).getView().findViewById(R.id.share_collection).performClick();
        ShareCollectionFragment collection = (ShareCollectionFragment) top(home);
        // Returns only once at least one collected post has loaded.
        AppSetup.waitFor(() -> collection.adapter.getCount() > 0);
        return collection;
    }

    @Test
    public void theCollectedPostsAreListed() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        ShareCollectionFragment collection = collection(home);
        assertEquals(1, collection.adapter.getCount());
        assertEquals("S1", collection.adapter.getItem(0).topicId);

        // a comment written from the collection: its row is read again
        collection.adapter.getView(0, null, collection.listView.getRefreshableView()).findViewById(R.id.btn_action_comment).performClick();
        // The comment button has brought up an editor as the top fragment.
        View editor = top(home).getView();
        ((TextView) editor.findViewById(R.id.et_sendmessage)).setText("Still my favourite");
        editor.findViewById(R.id.right_btn).performClick();
        // Sending returns to the collection, and the row shows 2 comments only after it has been
        // read from the server again.
        AppSetup.waitFor(() -> top(home) == collection && collection.adapter.getItem(0).comments == 2);
    }

    @Test
    public void aSharedPostIsCollectedAndUncollected() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        // Collects S2 through the more menu of the share list's first row.
        ShareTest.more(ShareTest.row(ShareTest.open(home), 0), home.getString(R.string.shared_list_item_more_option_of_collection));
        AppSetup.waitFor(() -> home.getString(R.string.shared_collection_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server's collector list for S2 is kept here, and the same list object is checked
        // again after removal.
        List<String> collectors = setup.server.data.posts.stream().filter(p -> p.id.equals("S2")).findFirst().get().collectors;
        assertEquals(Arrays.asList("E1003"), collectors);
        // Leaves the share screen so the settings tab can be reached again.
        home.onBackPressed();
        ShareCollectionFragment collection = collection(home);
        assertEquals("S2", collection.adapter.getItem(0).topicId);
        ShareTest.more(collection.adapter.getView(0, null, collection.listView.getRefreshableView()),
                home.getString(R.string.shared_list_item_more_option_of_discollection));
        // The collection held S1 and S2, so removing S2 takes the count from 2 to 1.
        AppSetup.waitFor(() -> collection.adapter.getCount() == 1);
        assertEquals(home.getString(R.string.shared_discollection_success), ShadowToast.getTextOfLatestToast());
        assertTrue(collectors.isEmpty());
    }
}
