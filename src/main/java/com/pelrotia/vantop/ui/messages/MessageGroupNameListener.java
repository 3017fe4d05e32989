package com.pelrotia.vantop.ui.messages;

/**
 * Told the new name once MessageGroupNameFragment has renamed a group.
 */
public interface MessageGroupNameListener {
    void onModifyGroupName(String name);
}
