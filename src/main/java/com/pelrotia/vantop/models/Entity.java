/*
 * Base Serializable model for server responses, giving every subclass the _code/_msg status fields
 * and hasError(), which treats any non-empty code other than "0" as a failure (e.g. "500" gives
 * true; "0", null or "" give false).
 */
package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import roboguice.util.Strings;

public class Entity implements Serializable {

    private static final long serialVersionUID = -2403943490664054424L;

    @SerializedName("_code")
    public String _code;

    @SerializedName("_msg")
    public String _msg;

    public String responce;

    public boolean hasError() {
        if (Strings.notEmpty(_code) && !"0".equals(_code)) { return true; }
        return false;
    }

    @Override
    public String toString() {
        return "server code:" + _code + ",server msg:" + _msg;
    }
}
