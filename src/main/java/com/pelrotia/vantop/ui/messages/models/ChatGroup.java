package com.pelrotia.vantop.ui.messages.models;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.util.Strings;

/**
 * One conversation of a user, stored on the phone: a one-to-one "chat", whose name is the peer's
 * login, or a multi-user "group", whose name is the room. The server's group list is read into it
 * by Gson, so the field names are the JSON keys.
 */
@Table(name = "ChatGroups")
public class ChatGroup extends Model implements Serializable {

    private static final long serialVersionUID = 3410328725011632045L;

    /**
     * The owner: the XMPP login of the user whose conversation this is.
     */
    @Column(name = "logname")
    public String logname;

    @Column(name = "name")
    public String name;

    /**
     * "chat" or "group".
     */
    @Column(name = "type")
    public String type;

    @Column(name = "groupNick")
    public String groupNick;

    /**
     * The peer's nick in a chat; the members' nicks joined with commas in a group.
     */
    @Column(name = "nick")
    public String nick;

    /**
     * One avatar in a chat; a JSON array of the members' avatars in a group.
     */
    @Column(name = "avatar")
    public String avatar;

    /**
     * The peer's staff number in a chat.
     */
    @Column(name = "staffId")
    public String staffId;

    @Column(name = "creator")
    private String creator;

    @Column(name = "peopleNum")
    public int peopleNum;

    @Column(name = "unreadNum")
    public int unreadNum;

    @Column(name = "isExit")
    public boolean isExit;

    /**
     * The time of the last message; the list shows the latest conversation first.
     */
    @Column(name = "time")
    public long time;

    public static List<ChatGroup> findAll(String logname) {
        return new Select().from(ChatGroup.class).where("logname = ?", logname).orderBy("time DESC, Id DESC").execute();
    }

    /**
     * The user's stored chat with the staff, or a new one that is stored with its first message.
     */
    public static ChatGroup fromStaff(Staff staff, String logname) {
        ChatGroup group = new Select().from(ChatGroup.class).where("logname = ?", logname)
                .where("type = ?", "chat").where("name = ?", staff.login).executeSingle();
        if (group == null) {
            group = new ChatGroup();
            group.logname = logname;
            group.type = "chat";
            group.name = staff.login;
            group.staffId = staff.id;
        }
        group.nick = staff.nick;
        group.avatar = staff.avatar;
        return group;
    }

    /**
     * The peer of a chat.
     */
    public UserAccount user() {
        UserAccount user = new UserAccount();
        user.uid = staffId;
        user.nick.name = nick;
        user.avatar = avatar;
        return user;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getDisplayNick() {
        return "group".equals(type) && Strings.notEmpty(groupNick) ? groupNick : Strings.toString(nick);
    }

    /**
     * "HH:mm" today, "MM-dd" this year, "yyyy-MM-dd" before; empty without messages.
     */
    public String getDisplayTime() {
        if (time == 0) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        String pattern = DateUtils.isToday(time) ? "HH:mm"
                : then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The last message: its text, or a word for a voice, picture or location.
     */
    public String getContent(Resources resources) {
        ChatMessage last = lastMessage();
        if (last == null) {
            return "";
        } else if (ChatMessage.AUDIO.equals(last.type)) {
            return "[" + resources.getString(R.string.voice) + "]";
        } else if (ChatMessage.PICTURE.equals(last.type)) {
            return "[" + resources.getString(R.string.picture) + "]";
        } else if (ChatMessage.LOCATION.equals(last.type)) {
            return "[" + resources.getString(R.string.location) + "]";
        }
        return Strings.toString(last.content);
    }

    /**
     * The last message is the user's own and could not be sent.
     */
    public boolean isFailure() {
        ChatMessage last = lastMessage();
        return last != null && last.failed;
    }

    /**
     * Stores the message in this conversation (storing the conversation too when it is new). A
     * message from someone else counts as unread until markRead.
     */
    public ChatMessage addMessage(ChatMessage message) {
        ActiveAndroid.beginTransaction();
        try {
            if (!Strings.equals(logname, message.sender)) {
                unreadNum++;
            }
            time = Math.max(time, message.time);
            save();
            message.groupId = getId();
            message.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return message;
    }

    /**
     * The stored messages, oldest first.
     */
    public List<ChatMessage> messages() {
        return new Select().from(ChatMessage.class).where("groupId = ?", getId()).orderBy("time, Id").execute();
    }

    public void markRead() {
        unreadNum = 0;
        if (getId() != null) {
            save();
        }
    }

    /**
     * Deletes the conversation and its messages.
     */
    public void destroy() {
        ActiveAndroid.beginTransaction();
        try {
            destroyMessages();
            delete();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Deletes the messages; the conversation stays, with nothing unread.
     */
    public void destroyMessages() {
        if (getId() != null) {
            new Delete().from(ChatMessage.class).where("groupId = ?", getId()).execute();
        }
        markRead();
    }

    private ChatMessage lastMessage() {
        if (getId() == null) {
            return null;
        }
        return new Select().from(ChatMessage.class).where("groupId = ?", getId()).orderBy("time DESC, Id DESC").executeSingle();
    }
}
