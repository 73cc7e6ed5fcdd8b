package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The message signature: its text (the pref_add_signature_key preference the settings screens
 * edit) and the mode that decides when addSignature appends it.
 */
public class SignatureUtils {

	private static final String TAG = "SignatureUtils";

	/**
	 * DISABLE: never. MANUAL: only when the user adds it. ALWAYS: every message. ONCE: the first
	 * message of each conversation. DAILY: the first message of each conversation each day.
	 */
	public enum SIGNATURA_STATE {
		DISABLE, MANUAL, ALWAYS, ONCE, DAILY
	}

	private static final String PREFS_NAME = "signature_state";
	private static final String KEY_STATE = "state";
	private static final String KEY_THREAD_PREFIX = "thread_";

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SIGNATURA_STATE getState(Context context) {
		String state = getPrefs(context).getString(KEY_STATE, SIGNATURA_STATE.DISABLE.name());
		try {
			return SIGNATURA_STATE.valueOf(state);
		} catch (IllegalArgumentException e) {
			return SIGNATURA_STATE.DISABLE;
		}
	}

	/**
	 * Stores the mode. The automatic modes (always, once, daily) also set pref_auto_signature_key,
	 * which the message actions read.
	 */
	public static void setState(Context context, SIGNATURA_STATE state) {
		getPrefs(context).edit().putString(KEY_STATE, state.name()).apply();
		boolean auto = state == SIGNATURA_STATE.ALWAYS || state == SIGNATURA_STATE.ONCE
				|| state == SIGNATURA_STATE.DAILY;
		PrefManager.setBooleanPref(context, R.string.pref_auto_signature_key, auto);
	}

	public static String getSignature(Context context) {
		return PrefManager.getStringPref(context, R.string.pref_add_signature_key, "");
	}

	public static void setSignature(Context context, String signature) {
		PrefManager.setStringPref(context, R.string.pref_add_signature_key, signature);
	}

	/**
	 * Returns text with the signature on a new line when the mode asks for it for this message.
	 * ONCE and DAILY remember, per conversation (its thread id, or its Uri when the id is not
	 * positive), when the signature was last added.
	 */
	public static String addSignature(Context context, String text, Uri conversationUri, long threadId) {
		String signature = getSignature(context);
		if (TextUtils.isEmpty(signature) || text == null) {
			return text;
		}

		boolean add;
		SIGNATURA_STATE state = getState(context);
		switch (state) {
			case ALWAYS:
				add = true;
				break;
			case ONCE:
			case DAILY: {
				String key = threadKey(conversationUri, threadId);
				if (key == null) {
					add = true;
					break;
				}
				String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
				String last = getPrefs(context).getString(key, null);
				add = last == null || (state == SIGNATURA_STATE.DAILY && !today.equals(last));
				if (add) {
					getPrefs(context).edit().putString(key, today).apply();
				}
				break;
			}
			default:
				add = false;
		}

		if (!add) {
			return text;
		}
		Log.d(TAG, "adding signature, state " + state);
		return text + "\n" + signature;
	}

	private static String threadKey(Uri conversationUri, long threadId) {
		if (threadId > 0) {
			return KEY_THREAD_PREFIX + threadId;
		}
		if (conversationUri != null) {
			return KEY_THREAD_PREFIX + conversationUri.toString();
		}
		return null;
	}
}
