package com.pelrotia.vantop.ui.messages.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One stored message of a ChatGroup. Store it with ChatGroup.addMessage, which keeps the group's
 * last-message time and unread count.
 */
@Table(name = "ChatMessages")
public class ChatMessage extends Model {

    private static final long serialVersionUID = -6208946071153372125L;

    public static final String TEXT = "text";
    public static final String AUDIO = "audio";
    public static final String PICTURE = "pic";
    public static final String LOCATION = "gps";

    @Column(name = "groupId")
    public long groupId;

    /**
     * The sender's login; equal to the group's logname for the user's own messages.
     */
    @Column(name = "sender")
    public String sender;

    /**
     * TEXT, AUDIO, PICTURE or LOCATION.
     */
    @Column(name = "type")
    public String type;

    /**
     * The text, the file path or URL of a voice or picture, or a location.
     */
    @Column(name = "content")
    public String content;

    /**
     * Milliseconds since the epoch.
     */
    @Column(name = "time")
    public long time;

    /**
     * The user's own message could not be sent.
     */
    @Column(name = "failed")
    public boolean failed;

    public ChatMessage() {
    }

    public ChatMessage(String sender, String type, String content, long time) {
        this.sender = sender;
        this.type = type;
        this.content = content;
        this.time = time;
    }
}
