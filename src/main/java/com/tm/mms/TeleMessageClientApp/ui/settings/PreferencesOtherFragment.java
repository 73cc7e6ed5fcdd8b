/*
 * Inflates advanced_pref_screen into the host's list and retitles the hosting activity. It adds no
 * listeners, so each entry behaves as the XML declares.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * Other (advanced) settings (MainPrefsActivity OTHER), the screen AdvancedSettingsActivity shows.
 */
public class PreferencesOtherFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.advanced_pref_screen);
		getActivity().setTitle(R.string.settings_advanced_title);
	}
}
