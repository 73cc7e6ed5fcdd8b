/*
 * Shows notification settings from one XML resource, trimmed according to the "from" intent extra.
 * A value of "notfication" removes the reminder category. Any other non-null value removes the
 * notification title category, the enable-notifications checkbox and the group notification
 * category, and no extra leaves the screen whole. The LED colour, reminder count and reminder
 * interval lists are looked up once; onResume writes their summaries from stored values and
 * registers for changes, and onSharedPreferenceChanged rewrites the changed one until onPause
 * unregisters.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMListPreference;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

public class NotificationSettingsActivity extends PreferenceActivityBase implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TMListPreference ledColor;
	private ListPreference reminderNum;
	private ListPreference reminderInterval;
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle icicle) {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);

		tracker.startNewSession("UA-00000000-0", this /* context */);
		tracker.trackPageView("/NotificationSettingsActivity");

		addPreferencesFromResource(R.xml.notification_pref_screen);
		
		String from=getIntent().getStringExtra("from");
		if(from!=null)
		{
			if(from.equals("notfication"))
			{
				PreferenceCategory tmPrefScreen =
		                (PreferenceCategory) findPreference(this.getString(R.string.pref_reminder_category_key));
				this.getPreferenceScreen().removePreference(tmPrefScreen);
				
			}else
			{
				PreferenceScreen tmPrefScreen = this.getPreferenceScreen();
				
				
				PreferenceCategory tmPrefRemove =
		                (PreferenceCategory) findPreference(this.getString(R.string.pref_notification_title));
				
				tmPrefScreen.removePreference(tmPrefRemove);
				
				
				CheckBoxPreference enableNotifications =
		                (CheckBoxPreference) findPreference(this.getString(R.string.pref_key_enable_notifications));

				tmPrefScreen.removePreference(enableNotifications);
				
				
				
				 PreferenceCategory _category=(PreferenceCategory) findPreference(getString(R.string.pref_group_notification_title));
				 PreferenceScreen tmp = this.getPreferenceScreen();
				 tmp.removePreference(_category);
				
			}
			
		}

		// This lookup runs after the removals, so on the non-"notfication" path the checkbox has
		// already been taken off the screen and findPreference returns null, hence the null check.
		CheckBoxPreference enableNotifications =
		(CheckBoxPreference) findPreference("pref_key_enable_notifications");

		if (enableNotifications != null) {
			enableNotifications.setOnPreferenceChangeListener(
					new TrackerPreference("NotificationPreferenceActivity", "Notifications enable change", "", -1));
		}

		// Any of these three can be null if its category was removed above, so onResume guards
		// each one with a null check.
		this.ledColor = (TMListPreference) findPreference("pref_blink_led_color_list");
		this.reminderNum = (ListPreference) findPreference("pref_reminder_num_list");
		this.reminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");

	}

	@Override 
	protected void onResume() {

		super.onResume();

		if (this.ledColor != null) {
			// The LED summary shows the raw stored value, not the entry label.
			ledColor.setSummary(ledColor.getValue());
		}

		if (this.reminderNum != null) {
			// A stored "-1" means reminders keep repeating; any other value n reads "n reminders",
			// so "3" gives "3 reminders". Putting the constant first also avoids a null
			// dereference.
			if ("-1".equals(reminderNum.getValue())) {
				reminderNum.setSummary("Keep Repeating");
			} else {
				reminderNum.setSummary(reminderNum.getValue() + " reminders");
			}
		}

		if (this.reminderInterval != null) {
			// For example, a stored "5" reads "5 minutes between intervals".
			reminderInterval.setSummary(reminderInterval.getValue() + " minutes between intervals");
		}

		// Set up a listener whenever a key changes    
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override 
	protected void onPause() { 
		super.onPause();
		// Unregister the key change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tracker.dispatch();
		tracker.stopSession();
	}


	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Applies the same summary rules as onResume, so the text updates as soon as a new value
		// is picked while the screen is showing.
		if (key.equals("pref_blink_led_color_list")) {
			ledColor.setSummary(ledColor.getValue()); // Change Summary to the "description"
		}
		else if (key.equals("pref_reminder_num_list")) {
			if(reminderNum.getValue().equals("-1")){
				reminderNum.setSummary("Keep Repeating");
			} else {
				reminderNum.setSummary(reminderNum.getValue() + " reminders");
			}
		}
		else if (key.equals("pref_reminder_interval_list")) {
			reminderInterval.setSummary(reminderInterval.getValue() + " minutes between intervals");
		}
	}


}
