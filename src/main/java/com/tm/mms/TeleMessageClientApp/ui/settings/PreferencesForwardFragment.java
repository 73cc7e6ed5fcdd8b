/*
 * Builds the auto-forward settings screen: a switch that turns forwarding on, and an editable
 * target that accepts a phone number, or also an email address when messaging is not IP-only.
 * onCreate loads the preference XML and seeds the target's summary from stored preferences. It
 * then wires three listeners: a change listener and a checked-change listener on the switch, which
 * both ask for confirmation when forwarding is turned on and uncheck the switch on No, and a
 * change listener on the target that validates input through isValid. onStop turns stored
 * forwarding off when no target was saved. An analytics session opens in onCreate and closes in
 * onDestroy.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.pref.TMEditTextPreference;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.IdleTimeManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class PreferencesForwardFragment extends PreferenceFragmentBase {
    /**
     * Edit field for the forward target. Its summary shows the saved target while forwarding is
     * on, and a fixed hint string otherwise.
     */
    protected TMEditTextPreference _setAutoForwardNumberPref;

    /**
     * Switch that turns forwarding on. It is looked up again at the end of onCreate before its
     * title is set.
     */
    TMSwitchGeneralPreference enableAutoForward;
    /**
     * Shared by all listeners. Its session is started in onCreate, and onDestroy dispatches and
     * stops that same session.
     */
    private GoogleAnalyticsTracker tracker;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // IP anonymizing is set before the session starts, and one page view is recorded each time
        // the fragment is created.
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.setAnonymizeIp(true);
        tracker.startNewSession("UA-XXXXXXXX-X", getActivity());
        tracker.trackPageView("/AutoForwardSettingsActivity");

        addPreferencesFromResource(R.xml.autoforward_pref_screen);
        getActivity().setTitle(R.string.forward_message);

        _setAutoForwardNumberPref = (TMEditTextPreference) findPreference(getString(R.string.pref_key_set_auto_forward_number));
        // Under IP-only messaging only numbers pass isValid. The dialog title, the error message
        // and the switch title all pick their string from this flag.
        boolean isIpOnly = CommonUtils.getInstance(this.getActivity()).onlyIpMessaing();

        _setAutoForwardNumberPref.setDialogTitle(isIpOnly ?R.string.pref_title_set_auto_forward_number : R.string.pref_title_set_auto_forward_number_and_email );

        enableAutoForward = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
        // The stored flag defaults to false, so with nothing stored the switch shows off and the
        // target shows the hint.
        enableAutoForward.setChecked(PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false));
        if(!enableAutoForward.isChecked() ) {
            _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
        }

        // When the stored flag is on, the summary becomes the saved target, which is "" if none
        // was stored.
        boolean isForwardEnabled = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
        if (isForwardEnabled) {
            final String forwardNumber = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, "");
            _setAutoForwardNumberPref.setSummary(forwardNumber);
        }

        // Returning true lets the new switch value be stored. Android calls this before storing,
        // so the flag read below still holds the old value. The saved target is therefore shown
        // only if forwarding was already on.
        enableAutoForward.setOnPrefChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                tracker.trackEvent("MessagingPreferenceActivity", "Enable auto forward click", "", -1);
                final SwitchPreference checkbox = (SwitchPreference) preference;
                enableAutoForward.setChecked(true);
                if (!(Boolean) newValue) {
                    _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
                } else {
                    boolean isForwardEnabled = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
                    if (isForwardEnabled) {
                        final String forwardNumber = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, "");
                        _setAutoForwardNumberPref.setSummary(forwardNumber);
                    }

                    // Yes has no listener and leaves the switch on; No unchecks the same switch.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pref_title_enable_auto_forward);
                    builder.setMessage(getString(R.string.pref_message_enable_auto_forward));
                    builder.setPositiveButton(R.string.yes, null);
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            checkbox.setChecked(false);
                        }
                    });
                    // builder.show() builds and displays the dialog, and the dialog it returns is
                    // handed to IdleTimeManager, as with every dialog this screen opens.
                    IdleTimeManager.getInstance().setDialogCallback(builder.show());
                }
                return true;
            }
        });

        // Handles changes made on the switch widget itself. isChecked is copied into the
        // preference first, then the same summary update and confirmation as in the change
        // listener follow.
        enableAutoForward.setMyOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                tracker.trackEvent("MessagingPreferenceActivity", "Enable auto forward click", "", -1);
                enableAutoForward.setChecked(isChecked);
                if (!isChecked) {
                    _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
                } else if (isChecked) {


                    boolean isForwardEnabled = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
                    if (isForwardEnabled) {
                        final String forwardNumber = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, "");
                        _setAutoForwardNumberPref.setSummary(forwardNumber);
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.pref_title_enable_auto_forward);
                    builder.setMessage(getString(R.string.pref_message_enable_auto_forward));
                    builder.setPositiveButton(R.string.yes, null);
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            buttonView.setChecked(false);
                        }
                    });
                    IdleTimeManager.getInstance().setDialogCallback(builder.show());
                }
            }

        });

        // Returning false rejects the edit so nothing is stored. The text is read from the
        // dialog's EditText, not from newValue.
        _setAutoForwardNumberPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                tracker.trackEvent("MessagingPreferenceActivity", "Auto forward change", "", -1);
                String number = _setAutoForwardNumberPref.getEditText().getText().toString();
                boolean ret = false;
                // For example, with messaging not IP-only, a typed email address fails the
                // SMS-address check but passes the email check. It is then accepted and shown as
                // the summary.
                if (isValid(number)) {
                    if (!number.equals("")) {
                        _setAutoForwardNumberPref.setSummary(number);
                    } else {
                        _setAutoForwardNumberPref.setSummary(R.string.pref_summary_set_auto_forward_number);
                    }
                    ret = true;
                } else {
                    // Re-read at validation time so the error text matches the current IP-only
                    // setting.
                    boolean isIpOnly = CommonUtils.getInstance(getActivity()).onlyIpMessaing();
                    IdleTimeManager.getInstance().setDialogCallback(new AlertDialog.Builder(getActivity())
                            .setMessage(isIpOnly ? getString(R.string.ilegal_auto_forward_number) : getString(R.string.ilegal_auto_forward_number_or_email))
                            .setPositiveButton(R.string.ok, null)
                            .show());
                }
                return ret;
            }
        });

        enableAutoForward = (TMSwitchGeneralPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
        enableAutoForward.setTitle( isIpOnly ? getString(R.string.pref_title_set_auto_forward_number) : getString(R.string.pref_title_set_auto_forward_number_or_email));
    }

    /**
     * A value passes if PhoneNumberUtils.isWellFormedSmsAddress accepts it, or, outside IP-only
     * mode, if Telephony.Mms.isEmailAddress does.
     */
    protected  boolean isValid(String number) {
        final boolean isIpOnly = CommonUtils.getInstance(getActivity()).onlyIpMessaing();
        boolean isValid = PhoneNumberUtils.isWellFormedSmsAddress(number);
        // Email addresses are accepted only when not restricted to IP messaging
        if (!isIpOnly) {
            isValid = isValid || Telephony.Mms.isEmailAddress(number);
        }

        return isValid;
    }


    @Override
    public void onResume() {
        super.onResume();
        MainPrefsActivity activity = ((MainPrefsActivity)this.getActivity());
        activity.setTitle(getString(R.string.forward_message));
    }

    @Override
    public void onStop() {
        // Leaving the screen with forwarding on but an empty saved target switches forwarding off
        // in storage.
        clearAutoForwardIfNoNumber();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued events are sent before the session is closed.
        tracker.dispatch();
        tracker.stopSession();
    }

    /**
     * For example, flag true and target "" makes TextUtils.isEmpty true, so the flag is stored as
     * false. Flag true with a saved target changes nothing. Flag false reads no target at all. A
     * null target also counts as empty.
     */
    private void clearAutoForwardIfNoNumber() {
        boolean isForwardEnabled = PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
        if (isForwardEnabled) {
            final String forwardNumber = PrefManager.getStringPref(getActivity().getApplicationContext(), R.string.pref_key_set_auto_forward_number, "");
            if (TextUtils.isEmpty(forwardNumber)) {
                PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
            }
        }
    }

}
