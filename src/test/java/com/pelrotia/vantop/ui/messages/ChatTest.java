package com.pelrotia.vantop.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;


/**
 * Chat on the messages tab against the real prosody (stubs/xmpp/prosody.sh), as liu (E1005); sun
 * (E1006) answers from a plain XMPP session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppSetup.RealTabHost.class, AppSetup.RealTabSpec.class})
public class ChatTest {
    // Multi-user chat service domain on the local server; a room's JID is its name, "@" and this
    // domain.
    private static final String ROOMS = "conference.127.0.0.1";
    private final AppSetup setup;
    private HomeActivity home;
    // Second XMPP session a test may open; tearDown disconnects it only when it is set.
    private XMPPTCPConnection peer;

    public ChatTest() throws Exception {
        setup = new AppSetup();
    }

    /** Closes the home screen and ends the groups that liu created on the chat server. */
    @After
    public void tearDown() throws Exception {
        setup.stop();
        if (peer != null) {
            peer.disconnect();
        }
        // Cleanup runs in its own session as E1005. Only rooms whose description equals "e1005"
        // are destroyed.
        XMPPTCPConnection liu = connect("E1005");
        for (HostedRoom room : MultiUserChat.getHostedRooms(liu, ROOMS)) {
            if ("e1005".equals(MultiUserChat.getRoomInfo(liu, room.getJid()).getDescription())) {
                new MultiUserChat(liu, room.getJid()).destroy(null, null);
            }
        }
        liu.disconnect();
    }

    // Logs in with the lower-cased staff number as user (E1006 becomes e1006) and the XMPP
    // password the test server keeps for that staff. The security mode is disabled and the
    // resource is fixed to "test".
    private XMPPTCPConnection connect(String staffNo) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "127.0.0.1");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection c = new XMPPTCPConnection(config);
        c.connect();
        c.login(staffNo.toLowerCase(), setup.server.data.staff(staffNo).xmppPassword, "test");
        return c;
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper();
        return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Tab index 1 is the messages tab. Its fragment lives in tabcontent, not in the content
    // container that top reads.
    private MessagesFragment messages() {
        home.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        ShadowLooper.idleMainLooper();
        return (MessagesFragment) home.getSupportFragmentManager().findFragmentById(R.id.tabcontent);
    }

    /** Picks the contacts by name on the contacts screen on top and waits for the chat. */
    private UsersMessagesFragment pick(String... names) throws InterruptedException {
        PickContacts.pick((ContactsFragment) top(), names);
        // Confirming the pick opens the chat asynchronously, so wait until a chat screen is on
        // top.
        AppSetup.waitFor(() -> top() instanceof UsersMessagesFragment);
        return (UsersMessagesFragment) top();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter, so every item counts, including those not
            // laid out on screen.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.messages_item_name));
        }
        return names;
    }

    /** The next message sun receives. */
    private static Message next(PacketCollector inbox) {
        // Waits up to 20000 ms; nextResult gives null on timeout, and the assertion turns that
        // into a failure. The cast holds because the collectors keep only chat messages.
        Message message = (Message) inbox.nextResult(20000);
        assertNotNull(message);
        return message;
    }

    @Test
    public void aChatIsStartedAnsweredReadAndDeleted() throws Exception {
        home = setup.home("liu", "liu123");
        MessagesFragment messages = messages();
        peer = connect("E1006");
        // The collector is created before liu sends anything, so the first message cannot be
        // missed.
        PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        messages.selectStaffButton.performClick();
        UsersMessagesFragment chat = pick("Sun Hao");
        assertEquals("Sun Hao", text(chat.getView(), R.id.actionbar_title));
        chat.inputText.setText("hi sun");
        chat.sendButton.performClick();
        Message hi = next(inbox);
        assertEquals("hi sun", hi.getBody());
        // Going back to the conversation list means the reply arrives there as an unread row.
        home.onBackPressed();

        // The reply goes to the full sender address of liu's message, so it reaches liu's session.
        Message answer = new Message(hi.getFrom(), Message.Type.chat);
        answer.setBody("hello liu");
        peer.sendPacket(answer);
        ListView list = messages.listView;
        AppSetup.waitFor(() -> "hello liu".equals(text(list.getAdapter().getView(0, null, list), R.id.messages_item_content)));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sun Hao", text(row, R.id.messages_item_name));
        // One unread reply makes both the row counter and the tab badge show 1.
        assertEquals("1", text(row, R.id.messages_item_num));
        View tab = home.getTabHost().getTabWidget().getChildTabViewAt(1);
        assertEquals("1", text(tab, R.id.msgNum));

        // Opening the conversation shows two messages, liu's and sun's, and marks it read, which
        // hides the tab badge.
        list.performItemClick(row, 0, 0);
        assertEquals(2, ((UsersMessagesFragment) top()).listView.getAdapter().getCount());
        assertEquals(View.GONE, tab.findViewById(R.id.msgNum).getVisibility());
        home.onBackPressed();

        // A long press opens a dialog whose first item removes the conversation from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(names(list).contains("Sun Hao"));
    }

    @Test
    public void aGroupChatIsStartedAndListedFromTheServer() throws Exception {
        home = setup.home("liu", "liu123");
        messages().selectStaffButton.performClick();
        // A two-person pick makes a group titled with liu's name first and then the others. The
        // title is kept to find the group in the list later.
        String nick = text(pick("Sun Hao", "Zhao Lei").getView(), R.id.actionbar_title);
        assertTrue(nick, nick.startsWith("Liu Yang,") && nick.contains("Sun Hao") && nick.contains("Zhao Lei"));
        home.onBackPressed();

        // a new phone: the groups come from the chat server
        for (ChatGroup group : ChatGroup.findAll("e1005")) {
            group.destroy();
        }
        home.getSharedPreferences("config", 0).edit().remove("E1005").commit();
        // Moving to tab 0 first means the click in messages() really changes the tab again.
        home.getTabHost().setCurrentTab(0);
        ListView list = messages().listView;
        AppSetup.waitFor(() -> names(list).contains(nick));
    }

    /** The names of the member tiles of the chat info screen. */
    private static List<String> members(MessageStaffFragment info) {
        List<String> names = new ArrayList<>();
        // The last two children of staffViews are left out. Each member tile's first child carries
        // its Staff as tag.
        for (int i = 0; i < info.staffViews.getChildCount() - 2; i++) {
            names.add(((Staff) ((ViewGroup) info.staffViews.getChildAt(i)).getChildAt(0).getTag()).nick);
        }
        return names;
    }

    /** Taps the action of the sheet on screen. */
    private static void sheet(String action) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the action by its shown text in the latest dialog's window and taps the first
        // match. Idling then runs its effects before the caller checks them.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, action, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aChatBecomesAGroupThatIsManagedAndLeft() throws Exception {
        home = setup.home("liu", "liu123");
        MessagesFragment messages = messages();
        messages.selectStaffButton.performClick();
        // Opens the one-to-one chat with Sun Hao, then its info screen, which lists Sun Hao alone.
        pick("Sun Hao").staffButton.performClick();
        MessageStaffFragment info = (MessageStaffFragment) top();
        assertEquals(Arrays.asList("Sun Hao"), members(info));

        // adding someone to a chat makes a new group
        info.addView.performClick();
        // Adding Zhao Lei from the info screen opens a new group chat. After a message is sent,
        // its info lists three members with liu first.
        UsersMessagesFragment chat = pick("Zhao Lei");
        chat.inputText.setText("lunch at noon?");
        chat.sendButton.performClick();
        chat.staffButton.performClick();
        MessageStaffFragment group = (MessageStaffFragment) top();
        // The members come back asynchronously, so wait for all three tiles.
        AppSetup.waitFor(() -> members(group).size() == 3);
        assertEquals("Liu Yang", members(group).get(0));

        group.groupNameView.performClick();
        MessageGroupNameFragment name = (MessageGroupNameFragment) top();
        name.nameEdit.setText("Lunch");
        name.saveButton.performClick();
        // Saving the name pops back to the group info screen.
        AppSetup.waitFor(() -> top() == group);

        // sun answers in the group; a search hit shows the sender's nick
        ChatGroup stored = ChatGroup.findAll("e1005").get(0);
        XMPPTCPConnection sun = connect("E1006");
        // The stored group's name is the room name on the server, so sun joins it directly with
        // the nick e1006.
        MultiUserChat room = new MultiUserChat(sun, stored.name + "@" + ROOMS);
        room.join("e1006");
        room.sendMessage("noon is fine");
        // Two stored messages: liu's "lunch at noon?" and sun's reply.
        AppSetup.waitFor(() -> stored.messages().size() == 2);
        sun.disconnect();
        group.findChatsView.performClick();
        SearchUserMessagesFragment search = (SearchUserMessagesFragment) top();
        search.searchText.setText("noon");
        // Both messages contain "noon". The hits list sun's reply first, and each shows its
        // sender's nick.
        AppSetup.waitFor(() -> names(search.listView).equals(Arrays.asList("Sun Hao", "Liu Yang")));
        home.onBackPressed();

        // the creator removes the others: the remove tile shows a badge on each
        for (int left = 2; left > 0; left--) {
            // Each pass taps remove, then the badge on the tile at index 1, the first member after
            // liu. The title counts down the people left: for left = 2 it is chat_messages, "(",
            // "2", people, ")".
            group.removeView.performClick();
            ((ViewGroup) group.staffViews.getChildAt(1)).getChildAt(1).performClick();
            String title = home.getString(R.string.chat_messages) + "(" + left + home.getString(R.string.people) + ")";
            AppSetup.waitFor(() -> title.equals(text(group.getView(), R.id.actionbar_title)));
        }
        assertEquals(Arrays.asList("Liu Yang"), members(group));
        // read back from the chat server
        assertEquals("Lunch", group.groupNameLabel.getText().toString());

        // Clearing the chat record empties the stored messages, from 2 to 0.
        assertEquals(2, stored.messages().size());
        group.clearView.performClick();
        sheet(home.getString(R.string.clear_chat_record));
        assertEquals(0, stored.messages().size());

        // the last member's leaving ends the group on the chat server
        group.exitView.performClick();
        sheet(home.getString(R.string.delete_and_exit));
        // Deleting and leaving pops every pushed screen and returns to tab 1, and the group is
        // gone from the list.
        AppSetup.waitFor(() -> top() == null);
        assertEquals(1, home.getTabHost().getCurrentTab());
        assertFalse(names(messages.listView).contains("Lunch"));
        // A new session as liu asks for the room's info. An XMPP error means the room no longer
        // exists. It is kept in peer so tearDown disconnects it.
        peer = connect("E1005");
        try {
            MultiUserChat.getRoomInfo(peer, stored.name + "@" + ROOMS);
            fail("the room is still there");
        } catch (XMPPException.XMPPErrorException e) {
            // gone
        }
    }

    @Test
    public void emojiPicturesPlacesAndVoiceAreSentAndReceived() throws Exception {
        home = setup.home("liu", "liu123");
        peer = connect("E1006");
        PacketCollector inbox = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        messages().selectStaffButton.performClick();
        UsersMessagesFragment chat = pick("Sun Hao");

        // The emoji pager's first page is a grid. Tapping its item at position 4 and sending gives
        // the body "[zan]".
        chat.emojiButton.performClick();
        ShadowLooper.idleMainLooper();
        ((GridView) ((ViewGroup) chat.getView().findViewById(R.id.emojiViewPager)).getChildAt(0)).performItemClick(null, 4, 4);
        chat.sendButton.performClick();
        assertEquals("[zan]", next(inbox).getBody());

        // A 20x10 PNG is written to the cache dir, to be returned as the album pick.
        File png = new File(home.getCacheDir(), "album.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        chat.menuButton.performClick();
        chat.moreView.findViewWithTag(R.string.photo).performClick();
        // The photo action starts an ACTION_PICK activity for a result. Answering it with the
        // file's URI makes the app send a message whose type property is PICTURE.
        Intent album = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(home).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Message picture = next(inbox);
        assertEquals(ChatMessage.PICTURE, JivePropertiesManager.getProperty(picture, "type"));

        // GPS is enabled with a last known fix of 31.23, 121.48. Confirming on the location screen
        // sends a body with the numbers once as given and once to six decimals, and returns to the
        // chat.
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.48);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        chat.menuButton.performClick();
        chat.moreView.findViewWithTag(R.string.location).performClick();
        top().getView().findViewById(R.id.actionbar_right).performClick();
        assertEquals("31.23,121.48,31.230000,121.480000", next(inbox).getBody());
        assertEquals(chat, top());

        // sun sends the picture back
        Message back = new Message(picture.getFrom(), Message.Type.chat);
        // The reply reuses the file property of liu's picture. Rows 0 to 3 are the emoji, the
        // picture, the location and sun's picture; row 2 shows the six-decimal coordinates.
        back.setBody("[pic]");
        JivePropertiesManager.addProperty(back, "type", ChatMessage.PICTURE);
        JivePropertiesManager.addProperty(back, "file", JivePropertiesManager.getProperty(picture, "file"));
        peer.sendPacket(back);
        ListView list = chat.listView;
        AppSetup.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("31.230000,121.480000", text(list.getAdapter().getView(2, null, list), R.id.messages_item_content));
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.messagesPic).getVisibility());

        // a voice clip: here no microphone writes its file, so it fails until the file is there
        chat.mikeButton.performClick();
        // Pressing for 3 simulated seconds and then releasing makes a voice clip. With no clip
        // file written, the send fails, so a fifth row shows its failure marker.
        touch(chat.recButton, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(chat.recButton, MotionEvent.ACTION_UP);
        AppSetup.waitFor(() -> list.getAdapter().getCount() == 5
                && list.getAdapter().getView(4, null, list).findViewById(R.id.messages_item_fail).getVisibility() == View.VISIBLE);
        // The row's content is the clip's file path. Writing a few bytes there and tapping the
        // failed row sends it again; sun gets an AUDIO message and the failure marker goes.
        FileOutputStream voice = new FileOutputStream(((ChatMessage) list.getAdapter().getItem(4)).content);
        voice.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        voice.close();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        Message clip = next(inbox);
        assertEquals(ChatMessage.AUDIO, JivePropertiesManager.getProperty(clip, "type"));
        AppSetup.waitFor(() -> list.getAdapter().getView(4, null, list).findViewById(R.id.messages_item_fail).getVisibility() == View.GONE);
    }

    private static void touch(View view, int action) {
        // A touch at (10, 10) inside the view. The event is recycled after dispatch, and idling
        // runs whatever the touch posted.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }
}
