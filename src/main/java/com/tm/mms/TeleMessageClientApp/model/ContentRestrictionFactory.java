/*
 * Hands out one shared content restriction, created the first time it is asked for, and the media
 * models run its checks before an outgoing attachment is accepted. Content types are checked
 * against MultimediaSupportedTypes and image size against a fixed limit per side; each check that
 * fails throws, so the caller gets no model.
 */
package com.tm.mms.TeleMessageClientApp.model;

import com.ContentRestrictionException;
import com.ResolutionException;
import com.UnsupportContentTypeException;
import com.tm.mms.TeleMessageClientApp.multimedia.MultimediaSupportedTypes;

/**
 * Hands out the content restriction that outgoing messages keep to.
 */
public class ContentRestrictionFactory {
	private static ContentRestriction sContentRestriction;

	private ContentRestrictionFactory() {
	}

	/**
	 * Synchronized so that two threads asking at the same moment cannot each create an instance
	 * and hold different ones.
	 */
	public static synchronized ContentRestriction getContentRestriction() {
		if (sContentRestriction == null) {
			sContentRestriction = new SupportedTypesRestriction();
		}
		return sContentRestriction;
	}

	/**
	 * Allows the types MultimediaSupportedTypes lists, and images no longer on either side than
	 * MessageUtils.resizeImage makes them.
	 */
	private static class SupportedTypesRestriction implements ContentRestriction {
		private static final int IMAGE_MAX_SIDE = 640;

		@Override
		public void checkImageContentType(String contentType) throws ContentRestrictionException {
			if (!MultimediaSupportedTypes.isSupportedImageType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported image content type : " + contentType);
			}
		}

		@Override
		public void checkAudioContentType(String contentType) throws ContentRestrictionException {
			if (!MultimediaSupportedTypes.isSupportedAudioType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported audio content type : " + contentType);
			}
		}

		@Override
		public void checkVideoContentType(String contentType) throws ContentRestrictionException {
			if (!MultimediaSupportedTypes.isSupportedVideoType(contentType)) {
				throw new UnsupportContentTypeException("Unsupported video content type : " + contentType);
			}
		}

		@Override
		public void checkResolution(int width, int height) throws ContentRestrictionException {
			// The limit is checked on each side on its own, and a side of exactly 640 passes:
			// 640x480 passes, while 641x10 or 300x700 throws.
			if (width > IMAGE_MAX_SIDE || height > IMAGE_MAX_SIDE) {
				throw new ResolutionException("Image is " + width + "x" + height + ", more than "
						+ IMAGE_MAX_SIDE + " on a side");
			}
		}
	}
}
