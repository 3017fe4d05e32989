/*
 * Logs in through AppSetup to reach HomeActivity with the tab host shadows set in Config, opens
 * the information entry of the tab at index 2, and checks its web view and title. The constructor
 * creates the setup and tearDown stops it, so each test gets its own.
 */
package com.pelrotia.vantop.information;

import android.view.View;
import android.webkit.WebView;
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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The company information page: the Self-service tab's information entry opens the login's
 * information address in a web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class InformationFragmentTest {
    private final AppSetup setup;

    public InformationFragmentTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    @Test
    public void theInformationPageOfTheLoginIsShown() throws Exception {
        HomeActivity home = setup.home("li", "li123");
        View screen = HomeScreens.<InformationFragment>open(home, 2, "information").getView();
        WebView page = (WebView) screen.findViewById(R.id.information_webView);
        // The expected address is built from the port that setup listens on, so the web view loads
        // info.html from the local server.
        assertEquals("http://127.0.0.1:" + setup.port + "/info.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Company information", ((TextView) screen.findViewById(R.id.actionbar_title)).getText().toString());
    }
}
