/*
 * Shows the splash screen while injection and the locale setup run in the background, then
 * forwards to LoginActivity or HomeActivity depending on the stored account. When started from a
 * push notification it skips the minimum display time and the layout, and passes the notification
 * payload on to HomeActivity.
 */
package com.pelrotia.vantop;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.UserAccount;

import roboguice.RoboGuice;
import roboguice.activity.RoboSplashActivity;
import roboguice.util.Strings;

public class SplashActivity extends RoboSplashActivity {
    private boolean isRun;
    @Inject
    Controller controller;
    private boolean fromLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            fromLocale = bundle.getBoolean("locale", false);
        // minDisplayMs is set before super.onCreate runs: 0 when brought to front by a
        // notification, otherwise one second.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            isRun = true;
            minDisplayMs = 0;
        } else {
            minDisplayMs = 1000;
        }
        super.onCreate(savedInstanceState);
        if (!isRun) {
            setContentView(R.layout.splash);
        }
    }

    @Override
    protected void doStuffInBackground(Application app) {
        // Injects controller here, before it is used both on the next line and in
        // startNextActivity.
        RoboGuice.getInjector(app).injectMembers(this);
        controller.setLocale(null);
    }

    @Override
    protected void startNextActivity() {
        final UserAccount acc = controller.account();
        Intent i;
        // A missing uid or company name leads to login; the locale flag and the push payload only
        // go to HomeActivity.
        if (TextUtils.isEmpty(acc.uid) || acc.companyName == null) {
            i = new Intent(this, LoginActivity.class);
        } else {
            i = new Intent(this, HomeActivity.class);
            i.putExtra("locale", fromLocale);
            String content = getIntent().getStringExtra(PushReceiver.EXTRA_NOTIFICATION_CONTENT);
            if (Strings.notEmpty(content))
                i.putExtra(PushReceiver.EXTRA_NOTIFICATION_CONTENT, content);
        }
        // Transitions are switched off on both sides of startActivity and through NO_ANIMATION, so
        // the switch shows no animation.
        overridePendingTransition(0, 0);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
    }
}
