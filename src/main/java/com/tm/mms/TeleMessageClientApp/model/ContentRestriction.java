package com.tm.mms.TeleMessageClientApp.model;

import com.ContentRestrictionException;

/**
 * The limits a media must keep to before it is put into an outgoing message. Each check throws
 * when the limit is not kept.
 */
public interface ContentRestriction {
	void checkImageContentType(String contentType) throws ContentRestrictionException;

	void checkAudioContentType(String contentType) throws ContentRestrictionException;

	void checkVideoContentType(String contentType) throws ContentRestrictionException;

	/**
	 * Checks the size of an image in pixels.
	 */
	void checkResolution(int width, int height) throws ContentRestrictionException;
}
