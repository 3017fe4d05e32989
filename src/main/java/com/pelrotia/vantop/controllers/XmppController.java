package com.pelrotia.vantop.controllers;

import android.content.Context;
import android.util.Base64;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.pelrotia.vantop.NetAsyncTask;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.OnEvent;
import com.pelrotia.vantop.ui.messages.UsersMessagesFragment;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.event.EventManager;
import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * The chat connection of the logged-in account: one XMPP session (user = the staff number in lower
 * case, domain and port = the account's xmppIp and xmppPort) for one-to-one chats and for groups,
 * which are listed, members-only MUC rooms on "conference." + domain where every member is an owner
 * and the room description names the creator (the HR server reads a user's groups from them). Received messages are stored in their ChatGroup and announced with
 * OnEvent. Connecting, logging in, logging out and sending run on one background thread.
 */
@ContextSingleton
public class XmppController {
    private static final String RESOURCE = "vantop";
    /** Message properties: the ChatMessage type, and the sender's staff number and nick. */
    private static final String TYPE = "type", UID = "uid", NICK = "nick";
    /** Property with the base64 bytes of a voice or picture message. */
    private static final String FILE = "file";

    @Inject
    Controller controller;
    @Inject
    EventManager eventManager;
    @Inject
    Context context;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, MultiUserChat> rooms = new HashMap<String, MultiUserChat>();
    private ConnectionConfiguration config;
    /** The session; a new one after each stopXmpp. */
    private volatile XMPPTCPConnection connection;
    private String domain;

    /**
     * Sets up the connection to the account's chat server; nothing without one.
     */
    public void init() {
        UserAccount account = controller.account();
        if (Strings.isEmpty(account.xmppIp)) {
            return;
        }
        domain = account.xmppIp;
        config = new ConnectionConfiguration(account.xmppIp, account.xmppPort, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(true);
    }

    /**
     * A new session that stores received messages, joins the user's rooms after each login (an
     * automatic reconnection included) and accepts invitations.
     */
    private XMPPTCPConnection connection() {
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                receive((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        // also called after an automatic reconnection
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection conn) {
                for (ChatGroup group : ChatGroup.findAll(getLogname())) {
                    if ("group".equals(group.type) && !group.isExit) {
                        join(group);
                    }
                }
            }
        });
        MultiUserChat.addInvitationListener(connection, new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, final String room, String inviter, final String reason,
                                           String password, Message message) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        invited(StringUtils.parseName(room), reason);
                    }
                });
            }
        });
        return connection;
    }

    /**
     * Connects and logs in, unless already done.
     */
    public void startXmpp() {
        if (config == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (connection == null) {
                        connection = connection();
                    }
                    if (!connection.isConnected()) {
                        connection.connect();
                    }
                    if (!connection.isAuthenticated()) {
                        connection.login(getLogname(), controller.account().xmppPwd, RESOURCE);
                    }
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        });
    }

    /**
     * Logs out. The next start opens a new session: the old one's reader may still report the
     * closed socket.
     */
    public void stopXmpp() {
        if (config == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        Ln.e(e);
                    }
                    connection = null;
                    synchronized (XmppController.this) {
                        rooms.clear();
                    }
                }
            }
        });
    }

    public String getLogname() {
        return Strings.toString(controller.account().uid).toLowerCase();
    }

    /**
     * Opens the chat screen: the given group, the chat with one staff member, or a new group of
     * several.
     */
    public void chat(final List<Staff> staffs, ChatGroup group) {
        if (group != null) {
            controller.pushUserMessagesFragment(UsersMessagesFragment.newInstance(group, null));
        } else if (staffs.size() == 1) {
            Staff staff = staffs.get(0);
            staff.login = login(staff);
            chat(null, ChatGroup.fromStaff(staff, getLogname()));
        } else if (staffs.size() > 1) {
            new NetAsyncTask<ChatGroup>(controller.getActivity()) {
                @Override
                protected ChatGroup doInBackground() throws Exception {
                    return createGroup(staffs);
                }

                @Override
                protected void onSuccess(ChatGroup group) throws Exception {
                    chat(null, group);
                }
            }.execute();
        }
    }

    /**
     * Creates a group room of the user and the staff (blocking) and stores it.
     */
    public ChatGroup createGroup(List<Staff> staffs) throws Exception {
        UserAccount account = controller.account();
        ChatGroup group = new ChatGroup();
        group.logname = getLogname();
        group.type = "group";
        group.name = group.logname + "-" + System.currentTimeMillis();
        group.setCreator(group.logname);
        StringBuilder nick = new StringBuilder(account.nick());
        List<String> avatars = new ArrayList<String>();
        avatars.add(account.avatar);
        for (Staff staff : staffs) {
            nick.append(",").append(staff.nick);
            avatars.add(Strings.isEmpty(staff.avatar) ? staff.avatarUrl : staff.avatar);
        }
        group.groupNick = group.nick = nick.toString();
        group.avatar = new Gson().toJson(avatars);
        group.peopleNum = staffs.size() + 1;

        MultiUserChat muc = room(group.name);
        muc.join(group.logname);
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", group.groupNick);
        form.setAnswer("muc#roomconfig_roomdesc", group.logname);
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_membersonly", true);
        // listed, so that the HR server finds the user's groups
        form.setAnswer("muc#roomconfig_publicroom", true);
        muc.sendConfigurationForm(form);
        group.save();
        addStaffs(staffs, group);
        eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
        return group;
    }

    /**
     * Makes the staff members of the group (blocking) and invites them.
     */
    public void addStaffs(List<Staff> staffs, ChatGroup group) throws Exception {
        MultiUserChat muc = room(group.name);
        for (Staff staff : staffs) {
            muc.grantOwnership(jid(login(staff)));
            muc.invite(jid(login(staff)), group.getDisplayNick());
        }
    }

    public void removeStaff(ChatGroup group, Staff staff) throws Exception {
        room(group.name).revokeMembership(jid(login(staff)));
    }

    /**
     * Gives up the user's membership (blocking); the last member destroys the room.
     */
    public void leaveGroup(ChatGroup group) throws Exception {
        MultiUserChat muc = room(group.name);
        try {
            muc.revokeMembership(jid(getLogname()));
        } catch (XMPPException.XMPPErrorException e) {
            if (!XMPPError.Condition.conflict.toString().equals(e.getXMPPError().getCondition())) {
                throw e;
            }
            muc.destroy(null, null);
        }
        muc.leave();
        rooms.remove(group.name);
    }

    /**
     * Renames the group's room (blocking) and stores the name.
     */
    public void setGroupName(ChatGroup group, String name) throws Exception {
        MultiUserChat muc = room(group.name);
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        muc.sendConfigurationForm(form);
        group.groupNick = name;
        group.save();
        eventManager.fire(new OnEvent(OnEvent.EventType.GROUP_MODIFY, group));
    }

    /**
     * Stores the user's message in the group and sends it in the background; one that can't be
     * sent is marked failed. A voice or picture message's content is its file.
     */
    public void send(final ChatGroup group, final ChatMessage message) {
        if (message.getId() == null) {
            group.addMessage(message);
        }
        eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isGroup = "group".equals(group.type);
                    Message packet = new Message(isGroup ? room(group.name).getRoom() : jid(group.name),
                            isGroup ? Message.Type.groupchat : Message.Type.chat);
                    boolean isFile = ChatMessage.AUDIO.equals(message.type) || ChatMessage.PICTURE.equals(message.type);
                    packet.setBody(isFile ? "[" + message.type + "]" : message.content);
                    UserAccount account = controller.account();
                    JivePropertiesManager.addProperty(packet, TYPE, message.type);
                    JivePropertiesManager.addProperty(packet, UID, account.uid);
                    JivePropertiesManager.addProperty(packet, NICK, account.nick());
                    if (isFile) {
                        JivePropertiesManager.addProperty(packet, FILE, Base64.encodeToString(read(message.content), Base64.NO_WRAP));
                    }
                    connection.sendPacket(packet);
                    message.failed = false;
                } catch (Exception e) {
                    Ln.e(e);
                    message.failed = true;
                }
                message.save();
                eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
            }
        });
    }

    private void receive(Message packet) {
        if (packet.getBody() == null) {
            return;
        }
        String logname = getLogname();
        ChatGroup group;
        String sender;
        if (packet.getType() == Message.Type.chat) {
            sender = StringUtils.parseName(packet.getFrom());
            group = find(sender);
            if (group == null) {
                Object uid = JivePropertiesManager.getProperty(packet, UID);
                Object nick = JivePropertiesManager.getProperty(packet, NICK);
                group = ChatGroup.fromStaff(new Staff(uid == null ? sender : uid.toString(), sender,
                        nick == null ? sender : nick.toString(), null), logname);
            }
        } else if (packet.getType() == Message.Type.groupchat) {
            // the room's echo of the user's own message, already stored when sent
            sender = StringUtils.parseResource(packet.getFrom());
            if (logname.equals(sender)) {
                return;
            }
            group = find(StringUtils.parseName(packet.getFrom()));
            if (group == null) {
                return;
            }
        } else {
            return;
        }
        Object type = JivePropertiesManager.getProperty(packet, TYPE);
        ChatMessage message = new ChatMessage(sender, type == null ? ChatMessage.TEXT : type.toString(),
                packet.getBody(), System.currentTimeMillis());
        Object file = JivePropertiesManager.getProperty(packet, FILE);
        try {
            if (file != null) {
                message.content = write(Base64.decode(file.toString(), Base64.DEFAULT),
                        ChatMessage.AUDIO.equals(message.type) ? ".amr" : ".jpg");
            }
            group.addMessage(message);
            eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
        } catch (IOException e) {
            Ln.e(e);
        }
    }

    /**
     * Joins the room of a group that the user was invited to, storing the group when it is new.
     */
    private void invited(String room, String groupNick) {
        ChatGroup group = find(room);
        if (group == null) {
            group = new ChatGroup();
            group.logname = getLogname();
            group.type = "group";
            group.name = room;
        }
        group.groupNick = groupNick;
        group.isExit = false;
        group.save();
        join(group);
        eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
    }

    /**
     * Enters the group's room, receiving the messages sent since its last one.
     */
    private void join(ChatGroup group) {
        DiscussionHistory history = new DiscussionHistory();
        history.setSince(new Date(group.time + 1));
        try {
            room(group.name).join(getLogname(), null, history, connection.getPacketReplyTimeout());
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    private synchronized MultiUserChat room(String name) {
        MultiUserChat muc = rooms.get(name);
        if (muc == null) {
            muc = new MultiUserChat(connection, name + "@conference." + domain);
            rooms.put(name, muc);
        }
        return muc;
    }

    private ChatGroup find(String name) {
        return new Select().from(ChatGroup.class).where("logname = ?", getLogname()).where("name = ?", name).executeSingle();
    }

    private String jid(String login) {
        return login + "@" + domain;
    }

    private static String login(Staff staff) {
        return Strings.isEmpty(staff.login) ? staff.id.toLowerCase() : staff.login;
    }

    private static byte[] read(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    /**
     * Stores a received voice or picture in the app's files; returns its path.
     */
    private String write(byte[] bytes, String suffix) throws IOException {
        File dir = new File(context.getFilesDir(), "chat");
        dir.mkdirs();
        File file = File.createTempFile("msg", suffix, dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file.getPath();
    }
}
