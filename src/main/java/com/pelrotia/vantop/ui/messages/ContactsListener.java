/*
 * Callback receiving picked staff, or a chat group, from contact selection.
 */
package com.pelrotia.vantop.ui.messages;

import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import java.util.List;

public interface ContactsListener {
    void selectedContacts(List<Staff> staffs, ChatGroup group);
}
