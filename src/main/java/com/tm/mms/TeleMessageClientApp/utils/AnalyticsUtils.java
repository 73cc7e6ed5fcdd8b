package com.tm.mms.TeleMessageClientApp.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends screen and action events to analytics.
 */
public class AnalyticsUtils {

	/**
	 * Analytics event names hold at most 40 letters, digits and underscores.
	 */
	private static final int MAX_EVENT_NAME_LENGTH = 40;

	/**
	 * Logs the event with no parameters. Nothing is sent when analytics is not set up (null).
	 */
	public static void logAnalyticsEvent(String eventName, FirebaseAnalytics firebaseAnalytics) {
		if (firebaseAnalytics == null || eventName == null) {
			return;
		}
		String name = eventName.replaceAll("[^A-Za-z0-9_]", "_");
		if (name.length() > MAX_EVENT_NAME_LENGTH) {
			name = name.substring(0, MAX_EVENT_NAME_LENGTH);
		}
		firebaseAnalytics.logEvent(name, new Bundle());
	}
}
