/*
 * Shows the emergency reminder preference screen with a Google Analytics page view and keeps the
 * summaries of the reminder count and reminder interval lists readable. onResume writes both
 * summaries and registers the activity as a shared-preference listener until onPause. The listener
 * rewrites the summary of whichever of the two keys changed.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

public class EmgReminderSettings extends PreferenceActivityBase 
implements OnSharedPreferenceChangeListener {
	private GoogleAnalyticsTracker tracker;
	private ListPreference reminderNum;
	private ListPreference reminderInterval;

    @Override
    protected void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", this);
        tracker.trackPageView("/EmgSettingsActivity");
        
        addPreferencesFromResource(R.xml.emgreminder_pref_screen);
        // Looked up by literal key. The listener below compares against the same literals, so both
        // must change together.
        reminderNum = (ListPreference) findPreference("pref_emg_reminder_num_list");
        reminderInterval = (ListPreference) findPreference("pref_emg_reminder_interval_list");
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// A count of "-1" shows the keep-repeating text instead of a number. Any other value, e.g.
		// "3", becomes "3 " followed by the reminds string.
		if("-1".equals(reminderNum.getValue()))
			reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
		else
			reminderNum.setSummary(reminderNum.getValue()+" "+getString(R.string.pref_reminder_reminds));
		// The interval value is shown as-is, followed by the minutes-between text, e.g. "5" gives
		// "5 " plus that string.
		reminderInterval.setSummary(reminderInterval.getValue()+" "+getString(R.string.pref_reminder_minutes_between));
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Flushes queued analytics hits and ends the session opened in onCreate.
		tracker.dispatch();
		tracker.stopSession();
	}

	// Called when a shared preference is changed, added, or removed. This
	// may be called even if a preference is set to its existing value.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("aaaaaaaaaaaaaaa",key);
		if(key.equals("pref_emg_reminder_num_list")){
			if(reminderNum.getValue().equals("-1"))
				reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
			else
				reminderNum.setSummary(reminderNum.getValue()+" "+getString(R.string.pref_reminder_reminds));
		} else if(key.equals("pref_emg_reminder_interval_list")){
			reminderInterval.setSummary(reminderInterval.getValue()+" "+getString(R.string.pref_reminder_minutes_between));
		}
	}
}
