/*
 * Shows the reminder settings screen and keeps the summaries of the reminder count and interval
 * lists in step with their stored values. Summaries are set in onResume and refreshed by
 * onSharedPreferenceChanged, which is registered only between onResume and onPause. A Google
 * Analytics session is opened in onCreate, then dispatched and closed in onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;

public class ReminderNotificationFragment extends PreferenceFragmentBase implements SharedPreferences.OnSharedPreferenceChangeListener {
    private GoogleAnalyticsTracker tracker; // Google Analytics Tracker
    private ListPreference reminderNum; // Reminders Count List
    private ListPreference reminderInterval; // Reminders Interval List

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Starts an analytics session with anonymized IP and records one page view per creation of
        // the fragment.
        tracker = GoogleAnalyticsTracker.getInstance();

        tracker.setAnonymizeIp(true);

        tracker.startNewSession("UA-00000000-0", getActivity());

        tracker.trackPageView("/NotificationSettingsActivity");

        addPreferencesFromResource(R.xml.reminder_pref_screen);
        getActivity().setTitle(R.string.reminders);

        // These literal keys must match both the XML layout and the keys tested in
        // onSharedPreferenceChanged; if no preference has the key, the field is null.
        reminderNum = (ListPreference) findPreference("pref_reminder_num_list");
        reminderInterval = (ListPreference) findPreference("pref_reminder_interval_list");

        // Both switches get a listener that copies the switch state into the preference.
        TMSwitchGeneralPreference enableReminder = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_reminder_cb_key));
        setOnCheckedChanged(enableReminder);

        TMSwitchGeneralPreference enableReminderRingtone = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_reminder_sound_cb_key));
        setOnCheckedChanged(enableReminderRingtone);


    }

    @Override
    public void onResume() {
        super.onResume();
        if (reminderNum != null) {
            // A stored value of "-1" is shown as keep repeating. Any other value is shown as the
            // number followed by the reminders string; for example, "3" becomes "3 " plus that
            // text.
            if ("-1".equals(reminderNum.getValue()))
                reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
            else
                reminderNum.setSummary(reminderNum.getValue() + " " + getString(R.string.reminders));
        }
        if (reminderInterval != null) {
            // The interval value is passed as the argument of the every-x-minutes format string.
            reminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes, reminderInterval.getValue()));
        }


        // Registered here and unregistered in onPause, so summary updates arrive only while the
        // screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        reminderNum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Returning true accepts the selection from the count list. Its stored value is
                // updated, so the count branch of onSharedPreferenceChanged refreshes the summary.
                return true;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued hits are dispatched before the session is stopped.
        tracker.dispatch();
        tracker.stopSession();
    }

    /**
     * Reacts only to the count and interval keys and ignores any other key; it uses the same
     * summary rules as onResume.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_reminder_num_list")) { // Check if this is the list we wish to change
            // Set the list to the desired value
            if (reminderNum.getValue().equals("-1"))
                reminderNum.setSummary(getString(R.string.pref_reminder_keep_repeating));
            else
                reminderNum.setSummary(reminderNum.getValue() + " " + getString(R.string.reminders));

        } else if (key.equals("pref_reminder_interval_list")) {
            reminderInterval.setSummary(getString(R.string.pref_reminder_every_x_minutes, reminderInterval.getValue()));

        }

    }

    /**
     * A null preference is skipped. Otherwise each checked change of the switch widget is
     * forwarded to pref.setChecked, so the preference's checked state follows the widget.
     */
    public void setOnCheckedChanged(final TMSwitchGeneralPreference pref) {
        if (pref != null) {
            pref.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    pref.setChecked(isChecked);
                }
            });
        }
    }


}
