package com.tm.mms.TeleMessageClientApp.transaction;

import com.tm.mms.TeleMessageClientApp.MmsException;

/**
 * Hands one outgoing message to the radio.
 */
public interface MessageSender {

	/**
	 * Sends the message of thread token.
	 *
	 * @return true when the message was queued for sending and the sent result comes later
	 */
	boolean sendMessage(long token) throws MmsException;
}
