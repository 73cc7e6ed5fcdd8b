/*
 * Builds the notification screen from XML and trims it by the launching intent's from extra. It
 * keeps the summaries of three list preferences matching their stored values. The summaries are
 * refreshed on each resume. While the fragment is resumed, they are also refreshed whenever shared
 * preferences report a change to one of those three keys.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMListPreference;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;

/**
 * Notification settings (MainPrefsActivity NOTIFICATION), as NotificationSettingsActivity shows
 * them. The host's "from" extra picks the part: "notfication" (spelled as the caller does) hides
 * the reminders, any other value shows only the reminders, and none shows everything.
 */
public class PreferencesNotificationFragment extends PreferenceFragmentBase implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TMListPreference ledColor;
	private ListPreference reminderNum;
	private ListPreference reminderInterval;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		addPreferencesFromResource(R.xml.notification_pref_screen);

		String from = getActivity().getIntent().getStringExtra("from");
		PreferenceScreen screen = getPreferenceScreen();
		if (from != null) {
			if (from.equals("notfication")) {
				screen.removePreference(findPreference(getString(R.string.pref_reminder_category_key)));
				getActivity().setTitle(R.string.settings_notifications_title);
			} else {
				screen.removePreference(findPreference(getString(R.string.pref_notification_title)));
				screen.removePreference(findPreference(getString(R.string.pref_key_enable_notifications)));
				screen.removePreference(findPreference(getString(R.string.pref_group_notification_title)));
				getActivity().setTitle(R.string.reminders);
			}
		} else {
			getActivity().setTitle(R.string.settings_notifications_title);
		}

		// Absent when only the reminders are shown.
		CheckBoxPreference enableNotifications = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_notifications));
		if (enableNotifications != null) {
			enableNotifications.setOnPreferenceChangeListener(
					new TrackerPreference("NotificationPreferenceActivity", "Notifications enable change", "", -1));
		}

		// These lookups come after the removals, so a list inside a dropped section comes back
		// null here rather than pointing at a preference no longer on screen.
		ledColor = (TMListPreference) findPreference("pref_blink_led_color_list");
		reminderNum = (ListPreference) findPreference("pref_reminder_num_list");
		reminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed here too because values may have changed while the listener was unregistered.
		updateSummaries();
		// Registered only while visible, and removed in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Other keys written to the same shared preferences are ignored. Any of these three
		// redraws all three summaries.
		if ("pref_blink_led_color_list".equals(key)
				|| "pref_reminder_num_list".equals(key)
				|| "pref_reminder_interval_list".equals(key)) {
			updateSummaries();
		}
	}

	/**
	 * Shows the current list values as summaries; a list removed with its section is null.
	 */
	private void updateSummaries() {
		if (ledColor != null) {
			// The summary is the stored value itself, not the entry's display label.
			ledColor.setSummary(ledColor.getValue());
		}
		if (reminderNum != null) {
			// "-1" means keep repeating.
			if ("-1".equals(reminderNum.getValue())) {
				reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
			} else {
				// For example, a stored "3" shows as "3 " followed by the reminders string.
				reminderNum.setSummary(reminderNum.getValue() + " " + getString(R.string.reminders));
			}
		}
		if (reminderInterval != null) {
			// The stored value is passed as the format argument of the resource string, so "5"
			// fills its placeholder.
			reminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes, reminderInterval.getValue()));
		}
	}
}
