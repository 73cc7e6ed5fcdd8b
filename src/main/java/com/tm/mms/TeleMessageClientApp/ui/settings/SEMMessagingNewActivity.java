/*
 * Messaging settings screen that adds an analytics listener to the reassembly checkbox and hides
 * the MMS category when MMS is turned off in MmsConfig.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.MmsConfig;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;

public class SEMMessagingNewActivity extends  MessagingNewActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The cast assumes that the reassembly key is declared as a CheckBoxPreference in the
        // layout that the parent onCreate loads.
        CheckBoxPreference messageReassemblyPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_reassembly_sms));
        // Change listener used for analytics tracking
        messageReassemblyPref.setOnPreferenceChangeListener(new TrackerPreference(
                "MessagingPreferenceActivity",
                "Message reassembly enable change",
                "",
                -1));

        // Removing the whole category hides every MMS option at once, rather than disabling each
        // child preference one by one.
        if (!MmsConfig.getMmsEnabled()) {
            PreferenceCategory mmsOptions = (PreferenceCategory) findPreference("pref_key_mms_settings");
            getPreferenceScreen().removePreference(mmsOptions);
        }
    }
}
