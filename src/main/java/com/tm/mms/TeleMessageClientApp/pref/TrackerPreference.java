/*
 * Change listener that sends one analytics event, built from a fixed category, action, label and
 * value, on every preference change, and always accepts the new value.
 */
package com.tm.mms.TeleMessageClientApp.pref;

import android.preference.Preference;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TrackerPreference implements Preference.OnPreferenceChangeListener {
	
	private String mCategory = "";
	private String mAction = "";
	private String mLabel = "";
	private int mValue = -1;

	private GoogleAnalyticsTracker tracker;
	
	public TrackerPreference(String category, String action, String label, int value) {
		
		// Null texts become empty strings before they reach trackEvent.
		mCategory = (category == null ? "" : category);
		mAction = (action == null ? "" : action);
		mLabel = (label == null ? "" : label);
		mValue = value;
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		tracker.trackEvent(mCategory, mAction, mLabel, mValue);
		
		return true;
	}

}
