package com.tm.mms.TeleMessageClientApp.drm;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.io.File;

/**
 * Helpers for DRM-protected parts.
 */
public class DrmUtils {

	private static final String TAG = "DrmUtils";

	/**
	 * Directory under the app's cache where the content of DRM-protected parts is kept while it
	 * is shown.
	 */
	private static final String DRM_TEMP_DIR = "drm";

	/**
	 * Deletes the content left in the DRM temporary storage.
	 */
	public static void cleanupStorage(Context context) {
		File dir = new File(context.getCacheDir(), DRM_TEMP_DIR);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.delete()) {
				Log.w(TAG, "could not delete " + file);
			}
		}
	}
}
