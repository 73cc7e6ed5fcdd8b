/*
 * Builds the popup settings screen from one of two preference layouts, chosen by whether the build
 * uses IP messaging, and hands changes of the popup switch to a tracking listener.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * Popup settings (MainPrefsActivity POPUP), as PopupSettingsActivity shows them.
 */
public class PreferencesPopupFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		boolean supportIp = CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging();
		// The IP layout drops its mark-as-read entry.
		if (supportIp) {
			addPreferencesFromResource(R.xml.popup_pref_screen_ip);
			CheckBoxPreference markAsReadOnPopup = (CheckBoxPreference) findPreference(getString(R.string.pref_popup_mark_read_key));
			getPreferenceScreen().removePreference(markAsReadOnPopup);
		} else {
			addPreferencesFromResource(R.xml.popup_pref_screen_sem);
		}
		getActivity().setTitle(R.string.settings_popup_title);

		CheckBoxPreference enablePopup = (CheckBoxPreference) findPreference(getString(R.string.pref_enable_popup_key));
		// Each toggle of the popup switch passes through this TrackerPreference listener.
		enablePopup.setOnPreferenceChangeListener(
				new TrackerPreference("NotificationPreferenceActivity", "Popup enable change", "", -1));
		// With IP messaging and a PIN code both on, the popup switch is disabled, so the user
		// can't change it here and its stored value stays as it is.
		if (supportIp && CommonUtils.isPincodeEnabled(getActivity().getApplicationContext())) {
			enablePopup.setEnabled(false);
		}
	}
}
