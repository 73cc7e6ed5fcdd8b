/*
 * Messaging settings screen that also listens to shared-preference changes. onCreate loads the
 * XML, and when IP messaging is unsupported it removes the pref_key_sms_settings and enter-to-send
 * categories and gives the callback-number field a minimum length of 10. onResume refreshes
 * summaries and the SMS switch and then registers this fragment as listener. onPause unregisters
 * it, so onSharedPreferenceChanged runs only between those calls. Changing the SMS switch may open
 * the system default-SMS prompt or wireless settings; otherwise it sets IP-only mode directly.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.MinLengthEditTextPreference;
import com.tm.mms.TeleMessageClientApp.pref.NumberPickerPreference;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TrackerPreference;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesMessagesFragment extends PreferenceFragmentBase implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference priority;
    protected CheckBoxPreference _smsTurnOn;
    protected NumberPickerPreference _numberPicker;
    /**
     * Assigned only when IP messaging is unsupported, so it stays null otherwise.
     * onSharedPreferenceChanged checks for null before using it.
     */
    protected MinLengthEditTextPreference _setCallbackNumberPref;
    protected CheckBoxPreference _allowCallback;

    private GoogleAnalyticsTracker tracker;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", getActivity());
        tracker.trackPageView("/MessagingNewActivity");
        addPreferencesFromResource(R.xml.messages_prefs_screen);

        getActivity().setTitle(R.string.messages);

        if (!CommonUtils.getInstance(getActivity().getBaseContext()).getSupportIpMessaging() ) {
            PreferenceCategory fallbackprefs = (PreferenceCategory) findPreference("pref_key_sms_settings");
            getPreferenceScreen().removePreference(fallbackprefs);

            _setCallbackNumberPref = (MinLengthEditTextPreference) findPreference(getString(R.string.pref_key_set_callback_number));
            _allowCallback = (CheckBoxPreference) findPreference(getString(R.string.pref_key_send_callback));
            _setCallbackNumberPref.setMinLength(10);

            PreferenceCategory enterToSend = (PreferenceCategory) findPreference(getString(R.string.pref_enter_is_send_title_key));
            getPreferenceScreen().removePreference(enterToSend);
        }

        _smsTurnOn = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_key_sms_turn_on));
        _numberPicker = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_key_number_picker_mms));

        // show_enable_sms defaults to true. When it is false, the switch is disabled and forced
        // off. The listener is not registered yet in onCreate, so this write does not reach
        // onSharedPreferenceChanged.
        boolean showOption = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.show_enable_sms, true);
        _smsTurnOn.setEnabled(showOption);
        if (!showOption) {
            _smsTurnOn.setChecked(false);
        }

        Preference quickTextSettingsPref = findPreference(getString(R.string.pref_key_quick_text_settings));
        quickTextSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), QuickTextSettingsActivity.class);
                PreferencesMessagesFragment.this.startActivity(i);
                return false;
            }
        });

        EditTextPreference editSignature = (EditTextPreference) findPreference(getString(R.string.pref_add_signature_key));
        editSignature.setOnPreferenceChangeListener(new TrackerPreference("IPPreferencesMainActivity",
                "Message signature change", "", -1));

        Preference forward = findPreference(getString(R.string.pref_forward_settings));
        forward.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference paramPreference) {
                // Forward settings open inside MainPrefsActivity, which receives 5 under its
                // PREF_NAME extra.
                Intent i = new Intent(getActivity(), MainPrefsActivity.class);
                i.putExtra(MainPrefsActivity.PREF_NAME, 5);
                startActivityForResult(i, 500);
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without IP messaging support, the callback summary is refreshed from the default shared
        // preferences. With it, on KitKat or later, the SMS switch is synced with whether the
        // messaging state allows app activation.
        final boolean ipOnly = CommonUtils.getInstance(getActivity().getBaseContext()).getSupportIpMessaging();

        if (!ipOnly) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String currentCallback = sharedPref.getString("pref_key_set_callback_number", "");

            if (currentCallback != null) {
                _setCallbackNumberPref.setSummary(currentCallback);
            }
        } else if (CommonUtils.IsKitKatAndAbove()) {
            _smsTurnOn.setChecked(DefaultMessagingManager.getInstance(getActivity().getApplicationContext())
                    .getMessagingState().allowAppActivation());
        }
        // Registration comes after the switch sync, so the sync itself does not trigger the
        // default-SMS prompt in onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        _numberPicker.setSummary(_numberPicker.getSelectedVal());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume, so no changes are delivered while the fragment is
        // paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        tracker.dispatch();
        tracker.stopSession();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("PreferencesMessagesFragment", key);
        if (key.equals("pref_key_maximum_mms_size_limit")) {
            // No action needed for this key
        } else if (key.equals("pref_key_set_callback_number")) {
            if (_setCallbackNumberPref != null) {
                _setCallbackNumberPref.setSummary(_setCallbackNumberPref.getText());
            }
        } else if (key.equals(getResources().getString(R.string.pref_key_sms_turn_on))) {
            // true is used only if the key is missing.
            final boolean turn_on = sharedPreferences.getBoolean(key, true);
            final IMessagingState state = DefaultMessagingManager.getInstance(getActivity().getApplicationContext())
                    .getMessagingState();
            // Worked cases. turn_on true with activation not allowed asks to make this package the
            // default SMS app (request 1). turn_on false on API 23+ with activation allowed opens
            // the same prompt without a package (request 2). Between KitKat and 23 it sets
            // show_once and opens wireless settings. Any other case, e.g. turn_on true with
            // activation already allowed, sets IP-only mode to !turn_on.
            if (turn_on && !state.allowAppActivation()) {
                String myPackageName = getActivity().getPackageName();
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                startActivityForResult(intent, 1);
            } else if (!turn_on && Build.VERSION.SDK_INT >= 23 && state.allowAppActivation()) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                startActivityForResult(intent, 2);
            } else if (!turn_on && CommonUtils.IsKitKatAndAbove() && state.allowAppActivation()) {
                PrefManager.setBooleanPref(getActivity().getApplicationContext(),R.string.show_once,true);
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivityForResult(intent, 2);
            } else {
                // The hosting activity must implement IActivity, or this cast throws
                // ClassCastException.
                CommonUtils.getInstance(getActivity().getApplicationContext()).
                        setOnlyIpMessaing((IActivity)getActivity(), !turn_on);
            }
        }
    }
}
