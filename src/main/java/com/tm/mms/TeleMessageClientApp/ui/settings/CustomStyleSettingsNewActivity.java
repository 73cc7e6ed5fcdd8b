/*
 * Shows the custom style preference screen, logs a page view through a Google Analytics session,
 * and keeps the summaries of the font type, font style, font size and signature preferences in
 * step with their stored values. onCreate loads the preference XML, attaches TrackerPreference
 * change listeners, and caches the entry arrays and the stored 1-based indices. onResume writes
 * the summaries from those caches and registers this activity as a shared-preference listener,
 * which onPause removes. The listener re-reads a changed value and rewrites one summary. The
 * analytics session opened in onCreate is dispatched and closed in onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Window;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.PreferenceActivityBase;

public class CustomStyleSettingsNewActivity extends PreferenceActivityBase implements
        OnSharedPreferenceChangeListener {
    /**
     * Display labels from string-array resources, indexed by a stored 1-based preference value
     * minus one.
     */
    String[] fontTypes;
    String[] fontSizes;
    String[] fontStyles;
    /**
     * Cached 1-based indices into the arrays above. They stay -1 until onCreate parses the stored
     * values, and the summary code only uses them when they are above zero.
     */
    int fontTypeVal = -1;
    int fontStyleVal = -1;
    int fontSizeVal = -1;
    /**
     * Same preference as the editSignature listener target in onCreate, kept as a field so
     * onResume and the listener can set its summary to the stored signature text.
     */
    TMEditTextPreference _editSignaturePref;
    private GoogleAnalyticsTracker tracker;

    ListPreference fontType;
    ListPreference fontSize;
    ListPreference fontStyle;

    @Override
    protected void onCreate(Bundle icicle) {
        // Requested before super.onCreate because a window feature must be requested before
        // content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);

        // The session opened here stays open for the activity's lifetime and is dispatched and
        // stopped in onDestroy.
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", this);
        tracker.trackPageView("/CustomStyleActivity");

        // Must run before any findPreference call below, since those look up preferences defined
        // in this XML.
        addPreferencesFromResource(R.xml.customstyle_pref_screen);
        final Resources resources = this.getResources();

        final ListPreference messageListStyle = (ListPreference) this
                .findPreference(this.getString(R.string.pref_key_conversation_style_setting));
        messageListStyle.setOnPreferenceChangeListener(new TrackerPreference(
                "CustomStyleSettingsNewActivity", "Message list style change", "", -1));

        final EditTextPreference editSignature = (EditTextPreference) findPreference(getString(R.string.pref_add_signature_key));
        editSignature
                .setOnPreferenceChangeListener(new TrackerPreference("CustomStyleSettingsNewActivity",
                    "Message signature change", "", -1));

        final ListPreference contactPicture = (ListPreference) this
                .findPreference(this.getString(R.string.pref_key_message_display_contact_picture_setting));
        contactPicture.setOnPreferenceChangeListener(new TrackerPreference(
                "CustomStyleSettingsNewActivity", "Message list contact picture change", "", -1));


        final ListPreference contactPictureConv = (ListPreference) this
                .findPreference(this.getString(R.string.pref_key_display_contact_picture_setting));
        contactPictureConv.setOnPreferenceChangeListener(new TrackerPreference(
                "CustomStyleSettingsNewActivity", "Conversation Contact picture size change", "", -1));

        // get the font type options and get the font type setting seeded
        fontTypes = resources.getStringArray(R.array.contactFontListEntries);
        fontSizes = resources.getStringArray(R.array.displayFontSizesEntries);
        fontStyles = resources.getStringArray(R.array.contactFontStyleListEntries);

        // Stored values are strings holding 1-based positions. The defaults are "1" for type and
        // style and "3" for size, so with nothing stored the size summary is fontSizes[2], the
        // third entry.
        fontTypeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
            R.string.pref_key_font_setting, "1"));
        fontStyleVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                R.string.pref_key_msg_font_style_new, "1"));
        fontSizeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
            R.string.pref_key_display_font_sizes, "3"));

        fontType = (ListPreference) this.findPreference(getString(R.string.pref_key_font_setting));
        fontSize =
                (ListPreference) this.findPreference(getString(R.string.pref_key_display_font_sizes));
        fontStyle =
                (ListPreference) this.findPreference(getString(R.string.pref_key_msg_font_style_new));

        _editSignaturePref = (TMEditTextPreference) findPreference(getString(R.string.pref_add_signature_key));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fontTypes != null) {

            // Summaries are set here rather than in onCreate so that returning to the screen shows
            // values changed while it was paused.
            if (fontTypeVal > 0 && fontType != null) {
                fontType.setSummary(fontTypes[fontTypeVal - 1]);
            }
        }
        if (fontSizes != null) {
            if (fontSizeVal > 0 && fontSize != null) {
                fontSize.setSummary(fontSizes[fontSizeVal - 1]);
            }
        }
        if (fontStyles != null) {
            if (fontStyleVal > 0 && fontStyle != null) {
                fontStyle.setSummary(fontStyles[fontStyleVal-1]);
            }
        }
        String signature =
                PrefManager.getStringPref(this, R.string.pref_add_signature_key, "");
        _editSignaturePref.setSummary(signature);
        // Registered on resume and unregistered in onPause, so the listener only updates summaries
        // while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
            this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracker.dispatch();
        tracker.stopSession();
    }

    // Called when a shared preference is changed, added, or removed. This
    // may be called even if a preference is set to its existing value.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Font keys are matched against literal strings, while the signature branch compares
        // against the string resource. The guard tests the index cached from the last read. The
        // new value is then parsed from PrefManager and used as a 1-based position, e.g. a stored
        // "2" shows fontTypes[1].
        if (key.equals("pref_key_font_setting")) {
            if (fontTypes != null) {
                if (fontTypeVal > 0 && fontType != null) {
                    fontTypeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                        R.string.pref_key_font_setting, "1"));
                    fontType.setSummary(fontTypes[fontTypeVal - 1]);
                }
            }
        } else if (key.equals("pref_key_msg_font_style_new")) {
            if (fontStyles != null) {
                if (fontStyleVal > 0 && fontStyle != null) {
                    fontStyleVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                            R.string.pref_key_msg_font_style_new, "1"));
                    fontStyle.setSummary(fontStyles[fontStyleVal-1]);
                }
            }
        } else if (key.equals("pref_key_display_font_sizes")) {
            if (fontSizes != null) {
                if (fontSizeVal > 0 && fontSize != null) {
                    fontSizeVal = Integer.parseInt(PrefManager.getStringPref(this.getBaseContext(),
                        R.string.pref_key_display_font_sizes, "3"));
                    fontSize.setSummary(fontSizes[fontSizeVal - 1]);
                }
            }
        } else if (key.equals(getString(R.string.pref_add_signature_key))) {
            String signature =
                    PrefManager.getStringPref(this, R.string.pref_add_signature_key, "");
            _editSignaturePref.setSummary(signature);
        }
    }
}
