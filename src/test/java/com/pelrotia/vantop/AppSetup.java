package com.pelrotia.vantop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrotia.vantop.controllers.PreferencesController;
import com.pelrotia.vantop.models.UserAccount;

import hrserver.HrServer;
import roboguice.util.SafeAsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the start: the HR server stand-in on a free port, the server settings as a user
 * enters them, a login through the login screen, and waiting for the app's background work.
 */
public class AppSetup {
    public final HrServer server = new HrServer();
    public final int port;
    private ActivityController<HomeActivity> home;

    public AppSetup() throws IOException {
        port = server.start(0);
    }

    public static PreferencesController pref() {
        return new PreferencesController(RuntimeEnvironment.getApplication());
    }

    /** Stores what ServerSettingsActivity stores: customer code DEMO, 127.0.0.1 and the port. */
    public void serverSettings() {
        UserAccount acc = pref().getAccount();
        acc.customerCode = "DEMO";
        acc.serverAddress = "127.0.0.1";
        acc.serverPort = String.valueOf(port);
        pref().storageAccount(acc);
    }

    /** Logs in on the login screen; returns the intent it starts HomeActivity with. */
    public Intent login(String user, String pass) throws Exception {
        serverSettings();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user, user);
        type(login, R.id.pass, pass);
        click(login, "Log in");
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /**
     * Logs in and opens the home screen the login starts (tests of it need the Real* shadows below),
     * closing the one opened before.
     */
    public HomeActivity home(String user, String pass) throws Exception {
        return home(login(user, pass));
    }

    /** Closes the home screen that is open and opens the one this intent starts (a restart). */
    public HomeActivity home(Intent start) {
        if (home != null) {
            home.pause().stop().destroy();
        }
        home = Robolectric.buildActivity(HomeActivity.class, start).setup();
        return home.get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view that shows this text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = null;
        for (View each : found) {
            if (text.equals(((TextView) each).getText().toString())) {
                assertNull(text, view);
                view = each;
            }
        }
        assertNotNull(text, view);
        view.performClick();
    }

    /** The next activity the app starts, waiting for background work (a login, the splash). */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Runs the main looper (where background calls post their results) until the condition holds,
     * for up to half a minute (a loaded machine); a timeout names the last toast, if any.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out" + (ShadowToast.getLatestToast() == null ? "" : ", last toast: " + ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Closes the home screen (its chat connection too, whose events would reach the next test) and
     * the server, once the app's background calls are through: a call left waiting for the main
     * looper that the next test replaces would hold one of the shared pool's threads for good.
     */
    public void stop() {
        if (home != null) {
            home.pause().stop().destroy();
        }
        settle();
        server.stop();
    }

    /** Waits until the app's background calls are through. */
    public static void settle() {
        try {
            Field field = SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
            for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stand in for Robolectric's TabHost shadows, which never put the tab indicators into the
     * TabWidget: with these the real TabHost runs.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
