/*
 * Gson model of a chat group: JSON keys room_name, owner and members fill groupNick, creator and
 * staffs.
 */
package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatGroupStaffs extends Entity {
    private static final long serialVersionUID = 4668870025290907561L;

    @SerializedName("room_name")
    public String groupNick;

    @SerializedName("owner")
    public String creator;

    @SerializedName("members")
    public List<Staff> staffs;

    /**
     * Has no SerializedName, so Gson reads it under its field name.
     */
    public boolean isExit;
}
