package com.pelrotia.vantop;

import static com.pelrotia.vantop.AppSetup.nextStarted;
import static com.pelrotia.vantop.AppSetup.pref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class PushReceiverTest {
    private final AppSetup setup;
    private final Application app = RuntimeEnvironment.getApplication();

    public PushReceiverTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    @Test
    public void theClientIdIsRegisteredWithTheServer() throws Exception {
        setup.login("wang", "wang123");
        // Starts the push SDK in the test's application; the server keeps client ids by staff id,
        // so the test waits for E1002's entry and compares it with the id in the stored account.
        PushManager.getInstance().initialize(app);
        AppSetup.waitFor(() -> setup.server.data.pushClients.containsKey("E1002"));
        assertEquals(pref().getAccount().getuiClientId, setup.server.data.pushClients.get("E1002"));
    }

    @Test
    public void aPayloadNotificationOpensTheMessagesThroughTheSplash() throws Exception {
        setup.login("wang", "wang123");
        // A broadcast with action 10001 and a byte payload, limited to the app's own package.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.vantop").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", "New message".getBytes()));
        ShadowLooper.idleMainLooper();

        // The payload's notification is expected under id 0.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The splash is expected to hand the payload on to HomeActivity, which is expected to open
        // tab 1, the messages tab.
        Robolectric.buildActivity(SplashActivity.class, open).setup();
        Intent home = nextStarted();
        assertEquals("New message", home.getStringExtra("payload"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals(1, activity.getTabHost().getCurrentTab());
    }

    @Test
    public void theNotificationOpensTheNewestPayload() throws Exception {
        setup.login("wang", "wang123");
        // Both payloads are sent one after the other with the looper idled each time; notification
        // 0 must then carry "Second", so the later one replaces the first.
        for (String payload : new String[]{"First", "Second"}) {
            app.sendBroadcast(new Intent("com.igexin.sdk.action.vantop").setPackage(app.getPackageName())
                    .putExtra("action", 10001).putExtra("payload", payload.getBytes()));
            ShadowLooper.idleMainLooper();
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Second", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("payload"));
    }
}
