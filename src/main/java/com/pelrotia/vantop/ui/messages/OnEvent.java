package com.pelrotia.vantop.ui.messages;

import com.pelrotia.vantop.ui.messages.models.ChatGroup;

/**
 * A change to a conversation, fired through RoboGuice's EventManager: NEW for a new or received
 * message, LEAVE_GROUP, GROUP_MODIFY (members or name) and CLEAR_MESSAGE_RECORD.
 */
public class OnEvent {

    public enum EventType {
        NEW, LEAVE_GROUP, GROUP_MODIFY, CLEAR_MESSAGE_RECORD
    }

    public EventType type;

    public ChatGroup group;

    public OnEvent(EventType type, ChatGroup group) {
        this.type = type;
        this.group = group;
    }
}
