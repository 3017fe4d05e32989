package com.pelrotia.vantop.ui.settings;

import android.content.Intent;
import android.widget.EditText;

import com.pelrotia.vantop.HrSession;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.PreferencesController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens against the HR server stand-in, as user li (E1003, password li123).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private HrSession session;

    @Before
    public void setUp() throws Exception {
        session = new HrSession("E1003");
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void passwordChangeSendsOldAndNewAndReportsTheServersAnswer() throws Exception {
        PassChangeFragment screen = session.push(new PassChangeFragment());
        fill(screen, "li123", "secret", "other");
        screen.rightBtn.performClick();
        assertEquals(session.activity.getString(R.string.error_field_confirm_pass), screen.confirmPass.getError());

        fill(screen, "wrong", "secret", "secret");
        screen.rightBtn.performClick();
        session.waitFor(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("li123", session.server.data.staff("E1003").password);

        fill(screen, "li123", "secret", "secret");
        screen.rightBtn.performClick();
        session.waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", session.server.data.staff("E1003").password);
        assertEquals("secret", new PreferencesController(session.activity).getAccount().pwd);
        session.waitFor(() -> !screen.isAdded());
    }

    @Test
    public void languageSwitchStoresEnglishAndRestartsThroughTheSplash() throws Exception {
        session.controller.account().locale = null;
        LanguageFragment screen = session.push(new LanguageFragment());
        assertTrue(screen.autoItem.isChecked());

        screen.enItem.performClick();
        assertEquals(Locale.ENGLISH, new PreferencesController(session.activity).getAccount().locale);
        Intent restart = shadowOf(session.activity).getNextStartedActivity();
        assertEquals("com.pelrotia.vantop.SplashActivity", restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("locale", false));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(session.activity.isFinishing());
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        FeedbackFragment screen = session.push(new FeedbackFragment());
        screen.rightBtn.performClick();
        assertNotNull(screen.contentEdt.getError());

        screen.contentEdt.setText("Please add a dark theme");
        screen.rightBtn.performClick();
        session.waitFor(() -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("Please add a dark theme"), session.server.data.feedback.get("E1003"));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutFragment screen = session.push(new AboutFragment());
        assertEquals("Vantop 1.0", screen.verTextView.getText().toString());
    }

    private static void fill(PassChangeFragment screen, String origin, String pass, String confirm) {
        set(screen.originPass, origin);
        set(screen.newPass, pass);
        set(screen.confirmPass, confirm);
    }

    private static void set(EditText view, String text) {
        view.setText(text);
        view.setError(null);
    }
}
