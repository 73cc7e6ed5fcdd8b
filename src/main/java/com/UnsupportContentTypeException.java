package com;

/**
 * A runtime exception thrown when adds a unsupport MIME type
 */
public final class UnsupportContentTypeException extends ContentRestrictionException {
	private static final long serialVersionUID = 2684128059358484321L;

	/**
	 * Extends ContentRestrictionException, so handlers for that base type catch it too.
	 */
	public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
