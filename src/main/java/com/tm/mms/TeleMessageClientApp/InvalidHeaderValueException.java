/*
 * An MmsException subtype for a bad header value, optionally carrying a message string.
 */
package com.tm.mms.TeleMessageClientApp;

public class InvalidHeaderValueException extends MmsException {
	private static final long serialVersionUID = -2053384496042052262L;

	public InvalidHeaderValueException() {
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }

};
