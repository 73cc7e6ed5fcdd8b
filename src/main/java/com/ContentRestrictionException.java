package com;

/**
 * A runtime exception to say a restriction failed during content restriction operations.
 */
public class ContentRestrictionException extends RuntimeException {

	private static final long serialVersionUID = 516136015813043499L;

	public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String message) {
        super(message);
    }

    /**
     * Wraps a checked exception so it can be rethrown without being declared.
     */
    public ContentRestrictionException(Exception e) {
        super(e);
    }
}
