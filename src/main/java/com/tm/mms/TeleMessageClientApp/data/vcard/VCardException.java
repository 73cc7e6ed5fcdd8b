package com.tm.mms.TeleMessageClientApp.data.vcard;

/**
 * Thrown when vCard data can not be parsed.
 */
public class VCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public VCardException(String message) {
		super(message);
	}
}
