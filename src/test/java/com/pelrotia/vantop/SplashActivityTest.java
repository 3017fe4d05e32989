/*
 * Checks where the splash screen sends the user. With no account stored it goes to login; once an
 * account with a uid is stored it goes home, passing on the start intent's locale and payload
 * extras. nextStarted() returns the intent of the activity the splash started.
 */
package com.pelrotia.vantop;

import static com.pelrotia.vantop.AppSetup.nextStarted;
import static com.pelrotia.vantop.AppSetup.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelrotia.vantop.models.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutAnAccountTheStartGoesToLogin() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aStoredAccountGoesHomeWithLocaleAndPayload() throws Exception {
        UserAccount acc = pref().getAccount();
        // Setting only the uid and storing the account is enough to send the splash home.
        acc.uid = "E1002";
        pref().storageAccount(acc);
        Intent start = new Intent().putExtra("locale", true).putExtra("payload", "New message");
        Robolectric.buildActivity(SplashActivity.class, start).setup();

        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("locale", false));
        assertEquals("New message", home.getStringExtra("payload"));
    }
}
