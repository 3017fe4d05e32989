/*
 * Drives the server settings screen under Robolectric, typing into its fields and clicking buttons
 * by their label with AppSetup's helpers, then reads the stored account back through pref(). The
 * first test checks that Done saves the company code, address, port and protocol and finishes the
 * screen. The second checks how the protocol buttons swap the port field. The third checks that a
 * blank field is flagged and that nothing reaches the account.
 */
package com.pelrotia.vantop;

import static com.pelrotia.vantop.AppSetup.click;
import static com.pelrotia.vantop.AppSetup.pref;
import static com.pelrotia.vantop.AppSetup.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrotia.vantop.models.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsActivityTest {

    /**
     * Reads a view's text as a String; the cast means the id must name a TextView or one of its
     * subclasses.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savesTheServerToTheAccount() {
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        type(settings, R.id.company_code, "DEMO");
        type(settings, R.id.server_address, "127.0.0.1");
        type(settings, R.id.server_port, "8080");
        click(settings, "HTTPS");
        click(settings, "Done");

        assertTrue(settings.isFinishing());
        UserAccount acc = pref().getAccount();
        assertEquals("DEMO", acc.customerCode);
        assertEquals("127.0.0.1", acc.serverAddress);
        // The saved port is 443, not the typed 8080, because the HTTPS click had already replaced
        // the field's content before Done was clicked.
        assertEquals("443", acc.serverPort);
        assertTrue(acc.https);
    }

    @Test
    public void theProtocolSwapsThePort() {
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        type(settings, R.id.server_port, "8080");
        click(settings, "HTTPS");
        // Choosing HTTPS puts 443 in the field even though 8080 was typed there.
        assertEquals("443", text(settings, R.id.server_port));
        type(settings, R.id.server_port, "8443");
        // Back on HTTP the field returns to the 8080 typed earlier, and returning to HTTPS brings
        // back the 8443 typed while it was chosen, so the screen keeps one port for each protocol.
        click(settings, "HTTP");
        assertEquals("8080", text(settings, R.id.server_port));
        click(settings, "HTTPS");
        assertEquals("8443", text(settings, R.id.server_port));
    }

    @Test
    public void anEmptyFieldIsFlaggedAndNothingSaved() {
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        type(settings, R.id.company_code, "DEMO");
        type(settings, R.id.server_port, "8080");
        click(settings, "Done");

        // Only the server address was left blank, so only that field carries an error; the typed
        // company code has none.
        assertNotNull(((EditText) settings.findViewById(R.id.server_address)).getError());
        assertNull(((EditText) settings.findViewById(R.id.company_code)).getError());
        assertFalse(settings.isFinishing());
        // customerCode is still null in the stored account, which shows that a failed check on
        // Done wrote nothing.
        assertNull(pref().getAccount().customerCode);
    }
}
