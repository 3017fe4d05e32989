package com.pelrotia.vantop.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share circle from the "my" tab, against the HR server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ShareTest {
    private final AppSetup setup;
    private HomeActivity home;

    public ShareTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Logs in and opens the share circle from the "my" tab. */
    private ShareFragment share(String user, String pass) throws Exception {
        home = setup.home(user, pass);
        home.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vt_new).findViewWithTag("share").performClick();
        ShareFragment share = (ShareFragment) top();
        AppSetup.waitFor(() -> share.adapter.getCount() > 0);
        return share;
    }

    private static List<String> ids(ShareFragment share) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < share.adapter.getCount(); i++) {
            ids.add(share.adapter.getItem(i).topicId);
        }
        return ids;
    }

    private static void search(ShareFragment share, String keyword) {
        TextView box = (TextView) share.getView().findViewById(R.id.serch_context);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theCircleIsBrowsedPagedAndSearched() throws Exception {
        setup.server.data.pageSize = 1;
        ShareFragment share = share("wang", "wang123");
        assertEquals(Arrays.asList("S2"), ids(share));
        assertEquals(PullToRefreshBase.Mode.BOTH, share.listView.getMode());
        share.onPullUpToRefresh(share.listView);
        AppSetup.waitFor(() -> share.adapter.getCount() == 2);
        assertEquals(Arrays.asList("S2", "S1"), ids(share));
        // the last page
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, share.listView.getMode());

        share.getView().findViewById(R.id.search).performClick();
        search(share, "dinner");
        AppSetup.waitFor(() -> share.adapter.getCount() == 1);
        assertEquals(Arrays.asList("S1"), ids(share));
        search(share, "no such words");
        AppSetup.waitFor(() -> share.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, share.notDateRl.getVisibility());
    }
}
