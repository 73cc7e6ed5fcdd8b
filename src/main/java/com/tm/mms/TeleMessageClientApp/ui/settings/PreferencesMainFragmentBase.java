/*
 * Inflates the main preference list and wires its entries. Most entries start MainPrefsActivity
 * with a screen constant. One starts its own activity. The themes entry is removed or wired
 * depending on CommonUtils. Any entry missing from the XML is simply left unwired.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.contacts.EditPersonalDetailsActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Main settings list (MainPrefsActivity MAIN). Each entry opens its screen in MainPrefsActivity,
 * or its own activity where it has no fragment. Subclasses may add options menu items; the edit
 * profile item opens the personal details screen.
 */
public class PreferencesMainFragmentBase extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment is not sent onOptionsItemSelected, and the edit profile
		// handling below never runs.
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.preferences_main);
		getActivity().setTitle(R.string.setting_title);

		openPrefsScreen(R.string.pref_messages_settings, MainPrefsActivity.MESSAGES, null);
		// Only this entry passes "notfication", which makes the notification fragment drop its
		// reminder category.
		openPrefsScreen(R.string.pref_notification_settings_new, MainPrefsActivity.NOTIFICATION, "notfication");
		openPrefsScreen(R.string.pref_emgreminder_settings, MainPrefsActivity.REMINDER, null);
		openPrefsScreen(R.string.pref_popup_settings, MainPrefsActivity.POPUP, null);
		openPrefsScreen(R.string.pref_forward_settings, MainPrefsActivity.FORWARD, null);
		openPrefsScreen(R.string.pref_security_settings, MainPrefsActivity.SECURITY, null);
		openPrefsScreen(R.string.pref_advanced_settings, MainPrefsActivity.OTHER, null);
		openActivity(R.string.pref_key_quick_text_settings, QuickTextSettingsActivity.class);

		Preference themes = findPreference(getString(R.string.pref_themes_settings));
		// As CommonUtils is written, getSupportThemeSwitch returns false, so this branch runs and
		// the entry is taken out of its category.
		if (!CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportThemeSwitch()) {
			PreferenceCategory themeCategory = (PreferenceCategory) findPreference(getString(R.string.preferences_main_customtheme_settings_key));
			themeCategory.removePreference(themes);
		} else {
			openActivity(R.string.pref_themes_settings, CustomStyleSettingsNewActivity.class);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is matched by its title text, not by its id. Any other item falls through to
		// the default handling.
		if (getString(R.string.edit_profile).equals(String.valueOf(item.getTitle()))) {
			startActivity(new Intent(getActivity(), EditPersonalDetailsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Makes the entry with key keyResId open MainPrefsActivity on the given screen; from, when not
	 * null, goes along as the "from" extra.
	 */
	private void openPrefsScreen(int keyResId, final int screen, final String from) {
		Preference pref = findPreference(getString(keyResId));
		// findPreference gives null for a key absent from the XML, and the entry is then left
		// unwired.
		if (pref == null) {
			return;
		}
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), MainPrefsActivity.class);
				intent.putExtra(MainPrefsActivity.PREF_NAME, screen);
				if (from != null) {
					intent.putExtra("from", from);
				}
				startActivity(intent);
				// False marks the click as not consumed, so the preference's default click
				// handling still runs after the activity starts.
				return false;
			}
		});
	}

	private void openActivity(int keyResId, final Class<?> activityClass) {
		Preference pref = findPreference(getString(keyResId));
		if (pref == null) {
			return;
		}
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(), activityClass));
				return false;
			}
		});
	}
}
