/*
 * Builds the main settings screen from its own preference XML and wires the notification, reminder
 * and forward entries to launch other settings activities. It also keeps the font size summary in
 * step with the stored value. initialize loads the XML and caches the font size entries and the
 * stored 1-based index. onResume writes the summary and registers the activity as a
 * shared-preference listener until onPause, and the listener re-parses the value when the font
 * size key changes.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;

public class IPPreferencesMainActivity extends PreferencesMainActivity implements
        OnSharedPreferenceChangeListener {
    /**
     * fontSizes holds display labels indexed by the stored 1-based value minus one. fontSizeVal
     * stays -1 until initialize parses it.
     */
    ListPreference fontSize;
    String[] fontSizes;
    int fontSizeVal = -1;
    @Override
    protected void initialize() {
        
        addPreferencesFromResource(R.xml.preferences_main_ip);

        Preference notifications = findPreference(getString(R.string.pref_notification_settings_new));
        notifications.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Opens MainPrefsActivity with PREF_NAME set to NOTIFICATION (3), which there
                // selects PreferencesNotificationFragment. The from extra records which entry was
                // tapped.
                Intent intent =
                    new Intent(IPPreferencesMainActivity.this, MainPrefsActivity.class);
                intent.putExtra(MainPrefsActivity.PREF_NAME,
                    MainPrefsActivity.NOTIFICATION);
                intent.putExtra("from", "notfication");
                startActivityForResult(intent, 500);
                // Returning false leaves the click unhandled, so the preference's default click
                // behaviour still runs.
                return false;
            }
        });
        Preference reminder = findPreference(getString(R.string.pref_emgreminder_settings));
        reminder.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The reminder entry opens the NOTIFICATION page as well. It differs from the
                // notifications entry only by the from extra "reminder".
                Intent intent =
                    new Intent(IPPreferencesMainActivity.this, MainPrefsActivity.class);
                intent.putExtra(MainPrefsActivity.PREF_NAME,
                    MainPrefsActivity.NOTIFICATION);
                intent.putExtra("from", "reminder");
                startActivityForResult(intent, 500);
                return false;
            }
        });
        Preference forward = findPreference(getString(R.string.pref_forward_settings));
        forward.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The forward entry opens IPAutoForwardSettingsActivity directly, with the same
                // request code 500 as the other two entries.
                Intent intent =
                    new Intent(IPPreferencesMainActivity.this, IPAutoForwardSettingsActivity.class);
                
                startActivityForResult(intent, 500);
                return false;
            }
        });
        
        
        final EditTextPreference editSignature = (EditTextPreference) findPreference(getString(R.string.pref_add_signature_key));
        editSignature.setOnPreferenceChangeListener(new TrackerPreference("IPPreferencesMainActivity",
            "Message signature change", "", -1));
        
        final Resources resources = this.getResources();
        fontSizes = resources.getStringArray(R.array.displayFontSizesEntries);
        // Defaults to "3" when unset, so the summary then shows fontSizes[2], the third entry.
        fontSizeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                R.string.pref_key_display_font_sizes, "3"));

        fontSize = (ListPreference) this.findPreference(getString(R.string.pref_key_display_font_sizes));
    }
    @Override
    protected void onResume() {
        super.onResume();
        
        // Done on every resume so that a size changed on another screen shows here on return.
        if (fontSizes != null) {
            if (fontSizeVal > 0 && fontSize != null) {
                fontSize.setSummary(fontSizes[fontSizeVal - 1]);
            }
        }
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
            this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is matched as a literal. The guard uses the index from the last read, then the
        // new value is parsed and shown 1-based, e.g. "1" shows fontSizes[0].
        if(key.equals("pref_key_display_font_sizes")) {
            if (fontSizes != null) {
                if (fontSizeVal > 0 && fontSize != null) {
                    fontSizeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                            R.string.pref_key_display_font_sizes, "3"));
                    fontSize.setSummary(fontSizes[fontSizeVal - 1]);
                }
            }
        }
    }

}
