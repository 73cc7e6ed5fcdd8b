package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The key the app's databases are opened with when the credentials store does not give one. It is
 * made on the device the first time it is asked for (32 random bytes) and kept in the app's
 * private storage, so every later start opens the databases with the same key.
 */
public class A2PUtils {

	private static final String PREFS_NAME = "a2p";
	private static final String KEY_NAME = "key";
	private static final int KEY_BYTES = 32;

	private static String sKey;

	public static synchronized String getA2PUtil(Context context) {
		if (sKey != null) {
			return sKey;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(KEY_NAME, null);
		if (key == null) {
			byte[] bytes = new byte[KEY_BYTES];
			new SecureRandom().nextBytes(bytes);
			key = Base64.encodeToString(bytes, Base64.NO_WRAP);
			prefs.edit().putString(KEY_NAME, key).commit();
		}
		sKey = key;
		return sKey;
	}
}
