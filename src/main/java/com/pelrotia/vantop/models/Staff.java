package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

/**
 * One employee as the server lists it (contacts, groups, organization, chat members); pin, sec,
 * checked and selected are list state kept by the screens.
 */
public class Staff extends Entity {

    private static final long serialVersionUID = 6921407384325731104L;

    @SerializedName("staff_no")
    public String id;

    /**
     * The chat login: the staff number in lower case.
     */
    public String login;

    @SerializedName("staff_name")
    public String nick;

    @SerializedName("position")
    public String post;

    @SerializedName("avatar_b64")
    public String avatar;

    @SerializedName("avatar_url")
    public String avatarUrl;

    @SerializedName("e_mail")
    public String email;

    public boolean hasXmpp;

    public boolean hasGroup;

    public String pin;

    public String sec;

    public boolean checked;

    public boolean selected;

    public Staff() {
    }

    public Staff(String id, String login, String nick, String avatar) {
        this.id = id;
        this.login = login;
        this.nick = nick;
        this.avatar = avatar;
    }

    public Staff(UserAccount account) {
        this(account.uid, account.uid == null ? null : account.uid.toLowerCase(), account.nick(), account.avatar);
    }
}
