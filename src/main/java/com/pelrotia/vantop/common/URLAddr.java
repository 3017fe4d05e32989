/*
 * Shared string constants: the API version, a server address built from IP and PORT, and relative
 * paths.
 */
package com.pelrotia.vantop.common;

public interface URLAddr {

	String API_VERSION = "2.0.0";

	String IP = "app.example";
	String PORT = "443";
	/**
	 * HOST joins the scheme, IP and PORT with a trailing slash, so a relative path such as
	 * URL_LOGIN can be appended directly.
	 */
	String HOST = "https://" + IP + ":" + PORT + "/";

	String URL_LOGIN = "personal/login" ;

	String URL_EWM ="images/ewm.png";

	String URL_AGREEMENT = "promotion.html";
}
