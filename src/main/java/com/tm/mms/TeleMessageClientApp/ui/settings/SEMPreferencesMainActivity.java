/*
 * Builds the main settings list from the SEM-specific XML and links each entry to its sub-screen
 * with a click listener. Some entries are removed at runtime based on server settings and
 * CommonUtils flags. The emergency reminder entry is dropped when short codes are not supported.
 * The secure category appears only in enhanced mode. Inside it, the TTL and PIN rows show
 * read-only values from ServerSettings, and the access-lock entry stays only when PIN use is
 * enforced.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.TMPreference;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class SEMPreferencesMainActivity extends PreferencesMainActivity {

    @Override
    protected void initialize() {
        // The resource must be loaded before any findPreference call below, or those lookups
        // return no preference.
        addPreferencesFromResource(R.xml.preferences_main_sem);

        Preference notificationSettingsPref = findPreference(getString(R.string.pref_notification_settings_new));
        notificationSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                Intent intent = new Intent(SEMPreferencesMainActivity.this, NotificationSettingsActivity.class);
                // Every sub-screen here starts with the same request code 500. Each listener
                // returns false, so the preference's own click handling still runs.
                startActivityForResult(intent, 500);
                return false;
            }
        });
        Preference emgReminderPref = findPreference(getString(R.string.pref_emgreminder_settings));

        // Without short-code support the entry is removed from its category, so it never gets a
        // listener.
        if (!CommonUtils.getInstance(this).getSupportShortCode()) {
            ((PreferenceCategory)findPreference(getString(R.string.preferences_main_notification_settings_key))).removePreference(emgReminderPref);
        }
        else {
            emgReminderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference paramPreference) {
                    Intent intent = new Intent(SEMPreferencesMainActivity.this, EmgReminderSettings.class);
                    startActivityForResult(intent, 500);
                    return false;
                }
            });
        }

        Preference forwardPref = findPreference(getString(R.string.pref_forward_settings));
        forwardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                Intent intent = new Intent(SEMPreferencesMainActivity.this, SEMAutoForwardSettingsActivity.class);
                startActivityForResult(intent, 500);
                return false;
            }
        });

        Preference storagePref = findPreference(getString(R.string.pref_storage_settings));
        storagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                Intent intent = new Intent(SEMPreferencesMainActivity.this, StoragePreferencesActivity.class);
                startActivityForResult(intent, 500);
                return false;
            }
        });

        Preference customStylePref = findPreference(getString(R.string.pref_customtheme_settings));
        customStylePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference paramPreference) {
                Intent intent =
                        new Intent(SEMPreferencesMainActivity.this, CustomStyleSettingsNewActivity.class);
                startActivityForResult(intent, 500);
                return false;
            }
        });

        PreferenceCategory securePrefCategory = (PreferenceCategory) findPreference(getString(R.string.preferences_main_secure_key));
        // Everything in the secure category depends on enhanced mode; outside it, the entire
        // category is removed at the end.
        if (ServerSettings.getInstance(this).isEnhancedMode()) {
            TMPreference ttlPref = (TMPreference)findPreference(getString(R.string.pref_ttl_settings));
            long ttl = ServerSettings.getInstance(this).getTTLMs();
            if (ServerSettings.getInstance(this).getTTLMs() > 0) {
                // The TTL is in milliseconds and integer division truncates to whole hours. For
                // example, 36h gives hours=36 and days=1.5, so it shows "36 hours". 48h gives
                // days=2.0, so it shows "2 days". 24h shows "1 day".
                long hours = ttl/(60*60*1000);
                double days = hours/24.0;
                // Hours are shown when the TTL is under an hour or is not a whole number of days.
                // A 30-minute TTL has hours=0 and falls into the else branch, so it shows "1
                // hour".
                if (hours == 0 || days - ((int)days) > 0) {
                    if (hours > 1) {
                        ttlPref.setRightText((int)hours + " hours");
                    }
                    else {
                        ttlPref.setRightText("1 hour");
                    }
                }
                else {
                    if (days > 1) {
                        ttlPref.setRightText((int)days + " days");
                    }
                    else {
                        ttlPref.setRightText("1 day");
                    }
                }
            }
            else {
                // A TTL of zero or less is displayed as unlimited.
                ttlPref.setRightText("unlimited");
            }
            findPreference(getString(R.string.pref_enforce_pinlock_settings));
            TMPreference enforceTMPrefs =(TMPreference)findPreference(getString(R.string.pref_enforce_pinlock_settings));
            enforceTMPrefs.setRightText(ServerSettings.getInstance(this).isEnforcePINCode() ? "enabled" : "disabled");

            Preference settingPinlockPref =  findPreference(getString(R.string.security_access_lock_key));
            // The lock options screen is reachable only when the server enforces a PIN code;
            // otherwise its entry is removed from the secure category.
            if (ServerSettings.getInstance(this).isEnforcePINCode()) {
                settingPinlockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference paramPreference) {
                        Intent intent = new Intent(SEMPreferencesMainActivity.this, AccessLockOptions.class);
                        startActivityForResult(intent, 500);
                        return false;
                    }
                });
            }
            else {
                securePrefCategory.removePreference(settingPinlockPref);
            }
        }
        else {
            getPreferenceScreen().removePreference(securePrefCategory);
        }
    }
}
