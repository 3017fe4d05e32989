package com.pelrotia.vantop.ui.settings;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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

    private static Fragment top(HomeActivity home) {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theCollectedPostsAreListed() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        home.getTabHost().setCurrentTab(4);
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) home.findViewById(R.id.group_list);
        // below the weather header: push, password, language, collection
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, rows.getAdapter().getItemId(4));
        top(home).getView().findViewById(R.id.share_collection).performClick();
        ShareCollectionFragment collection = (ShareCollectionFragment) top(home);
        AppSetup.waitFor(() -> collection.adapter.getCount() > 0);
        assertEquals(1, collection.adapter.getCount());
        assertEquals("S1", collection.adapter.getItem(0).topicId);

        // a comment written from the collection: its row is read again
        collection.adapter.getView(0, null, collection.listView.getRefreshableView()).findViewById(R.id.btn_action_comment).performClick();
        View editor = top(home).getView();
        ((TextView) editor.findViewById(R.id.et_sendmessage)).setText("Still my favourite");
        editor.findViewById(R.id.right_btn).performClick();
        AppSetup.waitFor(() -> top(home) == collection && collection.adapter.getItem(0).comments == 2);
    }
}
