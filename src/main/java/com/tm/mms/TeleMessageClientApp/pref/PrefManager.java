package com.tm.mms.TeleMessageClientApp.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's preferences, all kept in the default shared preferences. Keys are
 * given as string resource ids (the resource's value is the key) or as the key itself.
 */
public class PrefManager {

	/**
	 * The skin of the screens' themes ("AndroidTheme." + skin + "." + app type) when none is
	 * stored.
	 */
	private static final String DEFAULT_SKIN = "Default";
	private static final String SKIN_KEY = "pref_key_skin";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String key(Context context, int id) {
		return context.getString(id);
	}

	public static boolean getBooleanPref(Context context, int id, boolean defaultValue) {
		return getPrefs(context).getBoolean(key(context, id), defaultValue);
	}

	/**
	 * false when nothing is stored.
	 */
	public static boolean getBooleanPref(Context context, int id) {
		return getBooleanPref(context, id, false);
	}

	public static void setBooleanPref(Context context, int id, boolean value) {
		getPrefs(context).edit().putBoolean(key(context, id), value).commit();
	}

	public static String getStringPref(Context context, int id, String defaultValue) {
		return getStringPref(context, key(context, id), defaultValue);
	}

	/**
	 * "" when nothing is stored.
	 */
	public static String getStringPref(Context context, int id) {
		return getStringPref(context, id, "");
	}

	public static String getStringPref(Context context, String key, String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);
	}

	/**
	 * A null value removes the preference, so it reads as its default again.
	 */
	public static void setStringPref(Context context, int id, String value) {
		setStringPref(context, key(context, id), value);
	}

	public static void setStringPref(Context context, String key, String value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public static int getIntPref(Context context, int id, int defaultValue) {
		return getPrefs(context).getInt(key(context, id), defaultValue);
	}

	/**
	 * -1 when nothing is stored, so a missing value can be told from a stored 0.
	 */
	public static int getIntPref(Context context, int id) {
		return getIntPref(context, id, -1);
	}

	public static void setIntPref(Context context, int id, int value) {
		getPrefs(context).edit().putInt(key(context, id), value).commit();
	}

	public static long getLongPref(Context context, int id, long defaultValue) {
		return getPrefs(context).getLong(key(context, id), defaultValue);
	}

	public static void setLongPref(Context context, int id, long value) {
		getPrefs(context).edit().putLong(key(context, id), value).commit();
	}

	/**
	 * The skin part of the screens' theme names.
	 */
	public static String getSkinPref(Context context) {
		return getPrefs(context).getString(SKIN_KEY, DEFAULT_SKIN);
	}
}
