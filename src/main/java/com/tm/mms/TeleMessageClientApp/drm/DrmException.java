package com.tm.mms.TeleMessageClientApp.drm;

/**
 * Thrown when the content of a DRM-protected part can not be had, e.g. when its rights do not
 * allow it to be read.
 */
public class DrmException extends Exception {

	private static final long serialVersionUID = 1L;

	public DrmException(String message) {
		super(message);
	}
}
