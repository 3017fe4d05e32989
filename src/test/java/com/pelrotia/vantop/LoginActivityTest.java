package com.pelrotia.vantop;

import static com.pelrotia.vantop.AppSetup.click;
import static com.pelrotia.vantop.AppSetup.nextStarted;
import static com.pelrotia.vantop.AppSetup.pref;
import static com.pelrotia.vantop.AppSetup.type;
import static com.pelrotia.vantop.AppSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrotia.vantop.models.UserAccount;

import hrserver.Data;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final AppSetup setup;

    public LoginActivityTest() throws Exception {
        setup = new AppSetup();
    }

    @After
    public void tearDown() {
        setup.stop();
    }

    /**
     * Current text of an EditText, used to check the fields that a new login screen fills in by
     * itself.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginStoresTheAccountOpensHomeAndRemembers() throws Exception {
        setup.serverSettings();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user, "wang");
        type(login, R.id.pass, "wang123");
        ((CheckBox) login.findViewById(R.id.remPassCheck)).setChecked(true);
        click(login, "Log in");

        // nextStarted loops the main looper until the login's background call has started
        // HomeActivity; only after that is the stored account read.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        UserAccount acc = pref().getAccount();
        Data.Staff wang = setup.server.data.staff("E1002");
        assertEquals("E1002", acc.uid);
        assertEquals(setup.server.data.company.en_name, acc.companyName.enName);
        assertEquals(wang.enName, acc.nick.enName);
        assertEquals(wang.avatar, acc.avatar);
        assertEquals(setup.server.data.company.xmppServer, acc.xmppIp);
        assertEquals(setup.server.data.company.xmppPort, acc.xmppPort);
        assertEquals(wang.xmppPassword, acc.xmppPwd);
        assertEquals("http://127.0.0.1:" + setup.port + "/info.html", acc.informationUrl);
        String modules = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("serverList", "");
        // Company modules (MySalary) and the staff's own modules (LeaveApproval) must both be in
        // the stored list; on failure the message shows the list.
        assertTrue(modules, modules.contains("MySalary") && modules.contains("LeaveApproval"));

        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("wang", text(again, R.id.user));
        assertEquals("wang123", text(again, R.id.pass));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        setup.serverSettings();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user, "wang");
        type(login, R.id.pass, "nope");
        click(login, "Log in");

        // The toast text is the server's message; the wait loops the main looper until that toast
        // appears.
        waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves the stored account without a uid.
        assertNull(pref().getAccount().uid);
    }

    @Test
    public void anEmptyPasswordIsFlagged() {
        setup.serverSettings();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user, "wang");
        click(login, "Log in");

        // Checked right after the click with no looping, so the error has to be set during the
        // click itself; the filled user field must have none.
        assertNotNull(((EditText) login.findViewById(R.id.pass)).getError());
        assertNull(((EditText) login.findViewById(R.id.user)).getError());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withoutAServerLoginOpensTheServerSettings() {
        // No serverSettings call here, so nothing points at a server and the click is expected to
        // open ServerSettingsActivity instead of logging in.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user, "wang");
        type(login, R.id.pass, "wang123");
        click(login, "Log in");

        assertEquals(ServerSettingsActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
