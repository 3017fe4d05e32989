package com.pelrotia.vantop.ui.attendances;

import android.support.v4.app.Fragment;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;

import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen's "my" tab: taps an item, as HomeActivity.onMenuClick joins it, and finds the
 * screen it pushes.
 */
public class MyTab {

    public static <T extends Fragment> T open(HomeActivity home, String tag, Class<T> screen) throws InterruptedException {
        home.getTabHost().setCurrentTab(2);
        ShadowLooper.idleMainLooper();
        home.getWindow().getDecorView().findViewWithTag(tag).performClick();
        return shown(home, screen);
    }

    /** Waits until the pushed screen on top is one of that class. */
    public static <T extends Fragment> T shown(HomeActivity home, Class<T> screen) throws InterruptedException {
        Fragment[] top = new Fragment[1];
        AppSetup.waitFor(() -> screen.isInstance(top[0] = home.getSupportFragmentManager().findFragmentById(android.R.id.content)));
        return screen.cast(top[0]);
    }
}
