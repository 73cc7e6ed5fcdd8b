package com.tm.mms.TeleMessageClientApp;

/**
 * Thrown when a multimedia message or one of its parts can't be built, read or stored.
 */
public class MmsException extends Exception {
	private static final long serialVersionUID = -7323249827281485390L;

	public MmsException() {
	}

	public MmsException(String message) {
		super(message);
	}
}
