/*
 * Builds the inherited messaging settings screen, then removes the reassembly category along with
 * the MMS priority, auto-retrieval and retrieval-during-roaming preferences from the MMS category.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.R;

public class IPMessagingNewActivity extends MessagingNewActivity {



	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		//for IP
		PreferenceCategory category =
		(PreferenceCategory) findPreference("pref_key_reassembly_settings");
		getPreferenceScreen().removePreference(category);
		
		PreferenceCategory cat = (PreferenceCategory) findPreference("pref_key_mms_settings");
		Preference pref = findPreference(getString(R.string.pref_priority_mms_key));
		// Removal happens after super.onCreate, once the screen holding these preferences exists.
		cat.removePreference(pref);
		pref = findPreference("pref_key_mms_auto_retrieval");
		cat.removePreference(pref);
		pref = findPreference("pref_key_mms_retrieval_during_roaming");
		cat.removePreference(pref);
	}

	

}
