package com.pelrotia.vantop.ui.messages.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.pelrotia.vantop.models.Staff;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupTest {

    @Test
    public void storesConversationsPerOwnerNewestFirstAndCountsUnread() {
        Application app = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(app);
        Staff bob = new Staff("E002", "e002", "Bob", "");
        ChatGroup chat = ChatGroup.fromStaff(bob, "e001");
        chat.addMessage(new ChatMessage("e001", ChatMessage.TEXT, "hi", 1000));
        chat.addMessage(new ChatMessage("e002", ChatMessage.TEXT, "hello", 2000));
        ChatGroup.fromStaff(new Staff("E003", "e003", "Carol", ""), "e001")
                .addMessage(new ChatMessage("e003", ChatMessage.PICTURE, "/p.jpg", 3000));
        ChatGroup.fromStaff(bob, "e009").addMessage(new ChatMessage("e009", ChatMessage.TEXT, "x", 4000));

        List<ChatGroup> mine = ChatGroup.findAll("e001");
        assertEquals(2, mine.size());
        assertEquals("Carol", mine.get(0).getDisplayNick());
        assertEquals("[Picture]", mine.get(0).getContent(app.getResources()));
        ChatGroup stored = mine.get(1);
        assertEquals(chat.getId(), ChatGroup.fromStaff(bob, "e001").getId());
        assertEquals("hello", stored.getContent(app.getResources()));
        // Only the peer's message is unread.
        assertEquals(1, stored.unreadNum);
        assertEquals("E002", new Staff(stored.user()).id);

        stored.markRead();
        assertEquals(0, ChatGroup.findAll("e001").get(1).unreadNum);
        stored.destroy();
        assertEquals(1, ChatGroup.findAll("e001").size());
        assertTrue(chat.messages().isEmpty());
    }
}
