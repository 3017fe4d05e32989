/*
 * Callback contract for delivering sent message text with an attached serializable object.
 */
package com.pelrotia.vantop.listener;

import java.io.Serializable;

public interface MessageInputListener {

	public void onMessageSend(String message, Serializable object);
}
