/*
 * Test helper for the chat and help tests: it waits for the contacts list to load, clicks each row
 * whose shown name is among the given names, and presses OK.
 */
package com.pelrotia.vantop.ui.messages;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.R;

import java.util.Arrays;

/** Ticks contacts by name on the contacts screen, as a user does, and confirms. */
public class PickContacts {
    public static void pick(ContactsFragment contacts, String... names) throws InterruptedException {
        ListView list = contacts.listView;
        // Rows arrive asynchronously. A name with no row is simply not clicked.
        AppSetup.waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(names).contains(((TextView) row.findViewById(R.id.contacts_item_name)).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
        contacts.okButton.performClick();
    }
}
