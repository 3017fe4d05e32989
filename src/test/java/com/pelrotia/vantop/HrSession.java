package com.pelrotia.vantop;

import android.support.v4.app.Fragment;

import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.controllers.PreferencesController;
import com.pelrotia.vantop.models.UserAccount;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import hrserver.HrServer;
import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;

import static org.junit.Assert.assertTrue;

/**
 * A staff member logged in on the HR server stand-in, and a screen to push fragments on: the stored
 * account points at the stand-in (127.0.0.1 and its port, as the server settings store them) with
 * the staff number a login answers.
 */
public class HrSession {
    public final HrServer server = new HrServer();
    public final RoboFragmentActivity activity;
    public final Controller controller;

    public HrSession(String staffNo) throws IOException {
        UserAccount account = new UserAccount();
        account.serverAddress = "127.0.0.1";
        account.serverPort = String.valueOf(server.start(0));
        account.customerCode = server.data.company.code;
        account.uid = staffNo;
        account.logname = server.data.staff(staffNo).login;
        account.locale = Locale.ENGLISH;
        new PreferencesController(RuntimeEnvironment.getApplication()).storageAccount(account);
        activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        controller = RoboGuice.getInjector(activity).getInstance(Controller.class);
    }

    /** Pushes the screen as the app does and lets it start. */
    public <T extends Fragment> T push(T fragment) {
        controller.pushFragment(fragment);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Turns the main looper (background calls run meanwhile) until the condition holds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public void stop() {
        server.stop();
    }
}
