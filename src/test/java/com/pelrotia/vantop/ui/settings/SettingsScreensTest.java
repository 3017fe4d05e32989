/*
 * Tests of the settings tab on li's home screen: the push switch, changing the password, switching
 * language across a restart, checking for updates and installing them, About, logging out and the
 * header. settings logs li in and opens tab index 4. row finds the list row showing a text, and
 * tap clicks that row and returns the fragment on top. The home field is set by settings and
 * replaced by restart, so the helpers always act on the home screen currently running.
 */
package com.pelrotia.vantop.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.SplashActivity;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings tab of li's home screen (E1003, password li123): its rows, header and footer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class SettingsScreensTest {
    private final AppSetup setup;
    // Replaced by restart when the language change starts a new home screen.
    private HomeActivity home;

    public SettingsScreensTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /** Logs li in and opens the settings tab. */
    private ListView settings() throws Exception {
        home = setup.home("li", "li123");
        return settingsTab();
    }

    private ListView settingsTab() {
        home.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        ShadowLooper.idleMainLooper();
        return (ListView) home.findViewById(R.id.group_list);
    }

    /** The row (header and footer included) showing this text. */
    private static View row(ListView rows, String text) {
        // Each position, header and footer included, is built fresh from the adapter. If no row
        // shows the text, an AssertionError naming that text is thrown.
        for (int position = 0; position < rows.getCount(); position++) {
            View row = rows.getAdapter().getView(position, null, rows);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        throw new AssertionError(text);
    }

    /** Taps the row showing this text and returns the screen on top. */
    private Fragment tap(ListView rows, String text) {
        // Advancing the looper by one second lets delayed posts update the rows before they are
        // searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = row(rows, text);
        // Position and id are taken from the list, so the click listener gets what a real tap
        // would give it.
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        // Returns null when the row opened no fragment, for example the update check.
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theSwitchTurnsPushNotificationsOffAndOn() throws Exception {
        ListView rows = settings();
        AppSetup.waitFor(() -> setup.server.data.pushClients.containsKey("E1003"));
        // Each resume of the home screen registers again: the last registration is through first.
        AppSetup.settle();
        // The first switch inside the list is the push row's switch.
        View toggle = rows.findViewById(R.id.gi_switch);
        toggle.performClick();
        AppSetup.waitFor(() -> !setup.server.data.pushClients.containsKey("E1003"));
        // The choice is also stored on the account, as "no" or "yes".
        assertEquals("no", AppSetup.pref().getAccount().receivePush);
        toggle.performClick();
        AppSetup.waitFor(() -> setup.server.data.pushClients.containsKey("E1003"));
        assertEquals("yes", AppSetup.pref().getAccount().receivePush);
    }

    @Test
    public void thePasswordIsChangedWithTheCurrentOne() throws Exception {
        PassChangeFragment screen = (PassChangeFragment) tap(settings(), "Change password");
        fill(screen, "li123", "secret", "other");
        screen.rightBtn.performClick();
        // A mismatched confirmation is caught on the screen as a field error.
        assertEquals(home.getString(R.string.error_field_confirm_pass), screen.confirmPass.getError());

        fill(screen, "wrong", "secret", "secret");
        screen.rightBtn.performClick();
        AppSetup.waitFor(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        // With a wrong current password, the server keeps li123.
        assertEquals("li123", setup.server.data.staff("E1003").password);

        fill(screen, "li123", "secret", "secret");
        screen.rightBtn.performClick();
        AppSetup.waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret", setup.server.data.staff("E1003").password);
        assertEquals("secret", AppSetup.pref().getAccount().pwd);
        // After a successful change, the screen removes itself.
        AppSetup.waitFor(() -> !screen.isAdded());
    }

    @Test
    public void aLanguageIsStoredAndTheRestartedHomeScreenShowsIt() throws Exception {
        ((LanguageFragment) tap(settings(), "Language")).zhItem.performClick();
        // The choice is stored on the account before the restart.
        assertEquals(Locale.SIMPLIFIED_CHINESE, AppSetup.pref().getAccount().locale);
        // After the restart, the tabs and every settings row must show the Chinese texts; row
        // throws if any is missing.
        ListView rows = restart("[待办, 消息, 自助, 管理, 我]");
        for (String text : new String[]{"消息推送", "修改密码", "我的收藏", "检查更新", "关于", "退出登录"}) {
            row(rows, text);
        }
        LanguageFragment language = (LanguageFragment) tap(rows, "语言");
        // Even the action bar's back text is in the new language.
        assertEquals("返回", ((TextView) language.getView().findViewById(R.id.actionbar_left)).getText().toString());
        language.enItem.performClick();
        assertEquals(Locale.ENGLISH, AppSetup.pref().getAccount().locale);
        row(restart("[Tasks, Messages, Self-service, Manage, Me]"), "Change password");
    }

    /** Follows the restart through the splash, checks the new home screen's tab labels and opens its settings tab. */
    private ListView restart(String tabLabels) throws Exception {
        // Changing the language finishes home and starts SplashActivity.
        Intent restart = AppSetup.nextStarted();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Running the splash with that intent starts home again, with the "locale" extra set to
        // true.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        Intent start = AppSetup.nextStarted();
        assertTrue(start.getBooleanExtra("locale", false));
        home = setup.home(start);
        TabWidget tabs = home.getTabHost().getTabWidget();
        ArrayList<CharSequence> labels = new ArrayList<>();
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            labels.add(((TextView) tabs.getChildTabViewAt(tab).findViewById(R.id.tabBarTitle)).getText());
        }
        // The labels are compared in the list's toString form, "[a, b, ...]".
        assertEquals(tabLabels, labels.toString());
        return settingsTab();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        ListView rows = settings();
        // With no newer version, no fragment replaces the content, so tap returns null; a toast
        // reports that there is no update.
        assertNull(tap(rows, "Check for updates"));
        AppSetup.waitFor(() -> home.getString(R.string.app_no_new_update).equals(ShadowToast.getTextOfLatestToast()));
        // The server now offers version 1.1 with a four-byte file.
        setup.server.data.company.appVersion = "1.1";
        setup.server.data.company.appFile = "vantop-1.1.apk";
        setup.server.data.files.put("vantop-1.1.apk", new byte[]{'P', 'K', 3, 4});
        tap(rows, "Check for updates");
        AppSetup.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) offer.findViewById(android.R.id.message);
        assertEquals("Version 1.1 is available. Download it now?", message.getText().toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Accepting with storage mounted leads to an install intent for a package archive whose
        // file holds the four bytes served.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = AppSetup.nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4, new File(install.getData().getPath()).length());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AboutFragment screen = (AboutFragment) tap(settings(), "About");
        // The version text is "Vantop 1.0".
        assertEquals("Vantop 1.0", screen.verTextView.getText().toString());
    }

    @Test
    public void logOutForgetsTheLoginAndRestarts() throws Exception {
        ListView rows = settings();
        // Log out is a view inside the footer row, not the row itself, so it is clicked directly.
        row(rows, "Log out").findViewById(R.id.out_txt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming clears the stored uid, starts the splash and finishes home.
        assertNull(AppSetup.pref().getAccount().uid);
        assertEquals("com.pelrotia.vantop.SplashActivity", AppSetup.nextStarted().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void theHeaderShowsTheUserAndOpensTheProfile() throws Exception {
        ListView rows = settings();
        // The header shows li's id and name, and tapping it, found by the id text, opens the
        // profile.
        assertEquals("E1003", ((TextView) rows.findViewById(R.id.uidTextView)).getText().toString());
        assertEquals("Li Ming", ((TextView) rows.findViewById(R.id.nickTextView)).getText().toString());
        assertTrue(tap(rows, "E1003") instanceof ProfileFragment);
    }

    private static void fill(PassChangeFragment screen, String origin, String pass, String confirm) {
        set(screen.originPass, origin);
        set(screen.newPass, pass);
        set(screen.confirmPass, confirm);
    }

    // Clearing the error ensures getError afterwards reports only what the next submit sets.
    private static void set(EditText view, String text) {
        view.setText(text);
        view.setError(null);
    }
}
