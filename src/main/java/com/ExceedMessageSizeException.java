package com;

/**
 * A runtime exception thrown when a message exceeds the maximum message size.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
	private static final long serialVersionUID = 6647713416796190850L;

	/**
	 * Extends ContentRestrictionException, so handlers catching that base type also catch this.
	 */
	public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String message) {
        super(message);
    }
}
