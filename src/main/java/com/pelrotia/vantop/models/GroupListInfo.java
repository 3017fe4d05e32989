/*
 * Gson model of a server response whose JSON "rooms" array fills the group list.
 */
package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupListInfo extends Entity {

    private static final long serialVersionUID = 2107604576784726949L;

    @SerializedName("rooms")
    public List<GroupInfo> groupInfos;

}
