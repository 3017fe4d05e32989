/*
 * Logged-in account model that holds login settings, server location, push and chat-server fields,
 * and the user's bilingual name and company. getUrl joins the stored scheme flag, address and port
 * into request URLs. nick() and customerName() pass the account locale to LocalName.get, which
 * picks the English or Chinese name. getLanguage maps that same locale to a two-letter code.
 */
package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import roboguice.util.Strings;

public class UserAccount extends Entity {

    private static final long serialVersionUID = -3363651327267153786L;

    public String logname, pwd;

    public String lang;

    public boolean remember;

    public String serverAddress, serverPort;

    public boolean isHttps, https;

    @SerializedName("info_portal")
    @Deprecated
    public String informationUrl;

    public String customerCode;

    public List<String> user_model;

    public Locale locale;

    public String getuiClientId;

    public String receivePush;

    @SerializedName("avatar_b64")
    public String avatar;

    /**
     * Starts as an empty instance so nick() can be called even when the JSON has no "name" object.
     */
    @SerializedName("name")
    public Nick nick = new Nick();

    @SerializedName("staff_no")
    public String uid;

    @SerializedName("company")
    public CompanyName companyName = new CompanyName();

    @SerializedName("xmpp_server")
    public String xmppIp;

    @SerializedName("xmpp_port")
    public int xmppPort;

    @SerializedName("x_secret")
    public String xmppPwd;

    /**
     * Returns "en" when the locale's language code is a prefix of "en" (e.g. "en"), and "zh" when
     * the locale is null or any other language such as "fr".
     */
    public String getLanguage() {
        if (locale != null && "en".startsWith(locale.getLanguage())) {
            return "en";
        }
        return "zh";
    }

    public String nickname() {
        return nick.name;
    }

    public String nick() {
        return nick.get(locale);
    }

    public String customerName() {
        return companyName.get(locale);
    }

    public String getUrl(String uri) {
        isHttps = https;
        return "http" + (isHttps ? "s" : "") + "://" + serverAddress + ":" + serverPort + "/" + uri;
    }

    /**
     * The subclasses add only their own serialVersionUID; name selection lives in LocalName.
     */
    public static class Nick extends LocalName {
        private static final long serialVersionUID = -8749504552608777185L;
    }

    public static class CompanyName extends LocalName {
        private static final long serialVersionUID = -8798013509458920026L;
    }

    /**
     * Bilingual name read from JSON keys ch_name and en_name.
     */
    public static class LocalName implements Serializable {

        private static final long serialVersionUID = -3132698716031828814L;

        @SerializedName("ch_name")
        public String name;

        @SerializedName("en_name")
        public String enName;

        public String get(Locale locale) {
            // English is used only when the locale matches the "en" test and enName is non-empty;
            // otherwise it falls back to the Chinese name.
            if (locale != null && "en".startsWith(locale.getLanguage()) && Strings.notEmpty(enName)) {
                return Strings.toString(enName);
            } else {
                return Strings.toString(name);
            }
        }
    }
}
