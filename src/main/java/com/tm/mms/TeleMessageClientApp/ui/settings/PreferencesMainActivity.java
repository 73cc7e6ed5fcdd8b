/*
 * Top-level settings activity that shows the main preference list without a window title. It turns
 * each entry into a launcher for a sub-screen: messaging, security, quick text, advanced and
 * popup. Most sub-screens are started with request code 500, and Back also finishes with result
 * code 500. The themes entry is removed from its category when theme switching is unsupported.
 * initialize is an empty protected hook called from onCreate, so a subclass override runs after
 * the analytics session starts and before any entry is looked up.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesMainActivity extends PreferenceActivityBase {
	/**
	 * Preference key strings offered to other classes; none of them is read inside this class.
	 */
	public static final String GROUP_NOTIFICATION_ENABLED = "pref_group_notificatione";
	public static final String MUTE_GROUP_NOTIFICATION = "pref_group_mute";

	public static final String PRIORITY = "pref_key_mms_priority";
	public static final String RETRIEVAL_DURING_ROAMING = "pref_key_mms_retrieval_during_roaming";
	public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
	public static final String EXPIRY_TIME = "pref_key_mms_expiry";
	public static final String NOTIFICATION_ENABLED = "pref_key_enable_notifications";
	public static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";

	public static final String REMINDER_RINGTONE = "pref_key_ringtone_reminder";
	public static final String EMG_REMINDER_RINGTONE = "pref_key_ringtone_emg_reminder";
	public static final String EMG_NOTIFICATION_VIBRATE = "pref_key_emg_vibrate";

	public static final String AUTO_DELETE = "pref_key_auto_delete";
	private Preference _quickTextSettingsPref;

	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.setAnonymizeIp(true);
		tracker.startNewSession("UA-XXXXXXXX-X", this);
		initialize();

		Preference messaging = findPreference(getString(R.string.pref_messages_settings));
		messaging.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				// The messaging screen's intent comes from the CommonUtils factory rather than a
				// fixed class. Returning false leaves the click to default preference handling.
				Intent i = CommonUtils.getFactroy().getMessagingActivityIntent(PreferencesMainActivity.this);
				startActivityForResult(i, 500);
				return false;
			}
		});

		Preference security = findPreference(getString(R.string.pref_security_settings));
		// The security entry may be missing from the list, so its listener is attached only when
		// it is found.
		if(security != null) {
			security.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference paramPreference) {
					Intent i = new Intent(PreferencesMainActivity.this, AccessLockOptions.class);
					startActivityForResult(i, 500);
					return false;
				}
			});
		}

		_quickTextSettingsPref = findPreference(getString(R.string.pref_key_quick_text_settings));
		_quickTextSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				tracker.trackEvent("MessagingPreferenceActivity", "Quicktext click", "", -1);
				Intent i = new Intent(PreferencesMainActivity.this, QuickTextSettingsActivity.class);
				// A negative request code asks for no result, unlike the other entries, which use
				// 500.
				PreferencesMainActivity.this.startActivityIfNeeded(i, -1);

				return false;
			}
		});

		Preference advanced = findPreference(getString(R.string.pref_advanced_settings));
		advanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				Intent i = new Intent(PreferencesMainActivity.this, AdvancedSettingsActivity.class);
				startActivityForResult(i, 500);
				return false;
			}
		});

		Preference popup = findPreference(getString(R.string.pref_popup_settings));
		popup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference paramPreference) {
				Intent i = new Intent(PreferencesMainActivity.this, PopupSettingsActivity.class);
				startActivityForResult(i, 500);
				return false;
			}
		});

		Preference themes = findPreference(getString(R.string.pref_themes_settings));
		// Without theme-switching support the themes entry is removed from its category, so it
		// never shows.
		if(!CommonUtils.getInstance(this).getSupportThemeSwitch()) {
			PreferenceCategory themeCategory = (PreferenceCategory)findPreference(getString(R.string.preferences_main_customtheme_settings_key));
			themeCategory.removePreference(themes);
		}
	}

	protected void initialize() {
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent event) {
		// Back is consumed here: result code 500 is set, the activity finishes and true is
		// returned. Any other key goes to default handling, and its result is returned.
		boolean result = true;

		switch (i) {
		case KeyEvent.KEYCODE_BACK:
			setResult(500);
			finish();
			break;
		default:
			result = super.onKeyDown(i, event);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Queued analytics events are sent and the session is closed before the activity is torn
		// down.
		tracker.dispatch();
		tracker.stopSession();
		super.onDestroy();
	}
}
