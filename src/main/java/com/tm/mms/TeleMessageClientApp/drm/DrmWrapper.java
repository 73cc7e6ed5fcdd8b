package com.tm.mms.TeleMessageClientApp.drm;

import android.net.Uri;

/**
 * A DRM-protected media part. It remembers where the original content came from.
 */
public class DrmWrapper {

	private final Uri mOriginalUri;

	public DrmWrapper(Uri originalUri) {
		mOriginalUri = originalUri;
	}

	/**
	 * The location of the original content, as the bytes of its URI, or null when it is not
	 * known.
	 */
	public byte[] getOriginalData() {
		if (mOriginalUri == null) {
			return null;
		}
		return mOriginalUri.toString().getBytes();
	}
}
