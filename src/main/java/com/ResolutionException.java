package com;

/**
 * A runtime exception thrown when a resolution restriction is not met.
 */
public final class ResolutionException extends ContentRestrictionException {
	private static final long serialVersionUID = 5509925632215500520L;

	/**
	 * Unchecked, and catchable as the more general ContentRestrictionException.
	 */
	public ResolutionException() {
        super();
    }

    public ResolutionException(String message) {
        super(message);
    }
}
