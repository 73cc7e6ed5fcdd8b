/*
 * Builds the pin-lock settings screen from an XML preference layout and adapts it to the current
 * lock state each time the screen resumes. onResume rebuilds the whole screen through
 * loadPreferences, which attaches the click handlers. It then shows, hides, disables or retitles
 * the change, turn-off and hint entries depending on three things: whether a pin is enabled,
 * whether IP messaging is supported and whether the server enforces a pin. Clicking the pin entry
 * runs setPinLockFirstTime, which sends the user through pin setup and then hint setup before the
 * plain change-pin screen is offered.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.BackgroundTimeManager;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.ChooseHintListActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeActivity;
import com.tm.mms.TeleMessageClientApp.ui.pinlock.PinCodeTextFieldActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/*
 * This is the main security screen for things like pin code and hint settings.
 */
public class PreferencesSecurityFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Load resource file to Preference Activity
        addPreferencesFromResource(R.xml.access_lock_options);
        // The security title is applied only when IP messaging is supported; onResume later sets
        // the host title again in every case.
        if (CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging()) {

            getActivity().setTitle(R.string.security_app_title);
        }

        //start the pin lock timer here as well (not only for main app).
        BackgroundTimeManager.getInstance().activateFuturePin();
    }

    /**
     * Runs on every return to the screen, including after the pin and hint sub-activities close,
     * so the visible entries follow the latest saved pin state.
     */
    @Override
    public void onResume() {
        //close this screen if a pin code sub-activity was dismissed.
        if (PrefManager.getBooleanPref(getActivity().getApplicationContext(), R.string.pincode_dismiss, false)) {
            // The flag is cleared right after finish() so the next visit to this screen is not
            // closed again; finish() only schedules the close, so the rest of this method still
            // runs.
            getActivity().finish();
            PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pincode_dismiss, false);
        }


        // The screen is rebuilt before the lookups below because loadPreferences replaces every
        // Preference object, so references taken earlier would point at entries no longer shown.
        loadPreferences();
        Preference cancelPinCode = findPreference(getString(R.string.set_cancel_pincode_option_key));
        Preference hintPinCode = findPreference(getString(R.string.set_hint_option_key));
        Preference setPinCode = findPreference(getString(R.string.pin_code_option_key));
        PreferenceScreen pinCodeCategory = (PreferenceScreen) findPreference(getString(R.string.security_access_lock_options_key));

        if (CommonUtils.isPincodeEnabled(getActivity().getApplicationContext())) {
            //pin code is enabled.
            if (cancelPinCode != null && CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging()) {
                pinCodeCategory.addPreference(cancelPinCode);
                // When the server enforces a pin code, the turn-off entry stays visible but greyed
                // out, so the user cannot remove the pin from here.
                if (ServerSettings.getInstance(getActivity().getApplicationContext()).isEnforcePINCode()) {

                    cancelPinCode.setEnabled(false);


                }
                setPinCode.setTitle(R.string.change_pin_code);
                cancelPinCode.setTitle(R.string.turn_pin_code_off);
            }

            //without ip messaging support the pin code can't be turned off here.
            if (!CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging()) pinCodeCategory.removePreference(cancelPinCode);
        } else {
            //pin code is off
            setPinCode.setTitle(R.string.turn_pin_code_on);
            // With no pin set there is nothing to turn off and no hint to change, so both entries
            // are dropped and only the turn-on entry remains.
            pinCodeCategory.removePreference(cancelPinCode);
            pinCodeCategory.removePreference(hintPinCode);
        }


        // super.onResume runs after the entries are adjusted; the cast below requires the host
        // activity to be a MainPrefsActivity, otherwise it throws ClassCastException.
        super.onResume();
        ((MainPrefsActivity) getActivity()).setTitle(getString(R.string.pin_code_option_title));
    }



    /**
     * Return codes of setPinLockFirstTime, telling the caller which setup step, if any, it has
     * just launched.
     */
    public static final int HAVE_PINCODE_AND_HINT = 0;
    public static final int SET_HINT_FIRST_TIME = 1;
    public static final int SET_PINCODE_FIRST_TIME = 2;

    /**
     * Starts whichever first-time setup step is still missing and reports which one. The pin is
     * checked before the hint. An empty pin launches the password screen and returns
     * SET_PINCODE_FIRST_TIME, even if the hint is also empty. A non-empty pin with an empty hint
     * launches the hint list and returns SET_HINT_FIRST_TIME. With both present nothing is
     * launched and HAVE_PINCODE_AND_HINT is returned. Both launches use startActivity, so no
     * result comes back here.
     */
    private int setPinLockFirstTime() {
        String pw = ServerSettings.getInstance(getActivity().getApplicationContext()).getPINCode();
        int retValue = HAVE_PINCODE_AND_HINT;

        if (pw.length() > 0) {
            if (ServerSettings.getInstance(getActivity().getApplicationContext()).getHint().length() == 0) {
                //user enable for the first time. lets add the hint
                Intent intent = new Intent(getActivity(), ChooseHintListActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ChooseHintFirstTime);
                startActivity(intent);
                retValue = SET_HINT_FIRST_TIME;
            }
        } else {
            //user enable for the first time. lets add the pw
            Intent intent = new Intent(getActivity(), PinCodeTextFieldActivity.class);
            intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetPasswordFirstTime);
            startActivity(intent);
            retValue = SET_PINCODE_FIRST_TIME;
        }
        return retValue;

    }

    /**
     * Request codes for the change-password and change-hint screens started with
     * startActivityForResult.
     */
    private static final int SET_PASSWORD = 1;
    private static final int SET_HINT = 2;

    public void loadPreferences() {
        PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.prevent_move_back_pincode, true);

        // Removing everything before re-adding the layout keeps repeated calls from onResume from
        // stacking duplicate entries on top of those added in onCreate.
        getPreferenceScreen().removeAll();
        addPreferencesFromResource(R.xml.access_lock_options);

        Preference pinCode = findPreference(getString(R.string.pin_code_option_key));
        // Without IP messaging the change screen opens directly. With it, setPinLockFirstTime runs
        // first, and the change screen opens only when a pin and a hint both already exist. In
        // every IP-messaging case the user-enabled pin flag is set and the popup preference is
        // turned off, even when a setup screen was launched instead.
        pinCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                //without ip messaging support go straight to setting the password
                if (!CommonUtils.getInstance(getActivity().getApplicationContext()).getSupportIpMessaging()) {

                    Intent intent = new Intent(getActivity(), PinCodeTextFieldActivity.class);
                    intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetPasswordFromSettings);
                    startActivityForResult(intent, SET_PASSWORD);
                } else {
                    //set pin code and hint first if missing
                    if (setPinLockFirstTime() == HAVE_PINCODE_AND_HINT) {

                        Intent intent = new Intent(getActivity(), PinCodeTextFieldActivity.class);
                        intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_SetPasswordFromSettings);
                        startActivityForResult(intent, SET_PASSWORD);
                    }
                    PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_user_enable_pincode, true);
                    PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_enable_popup_key, false);

                }

                // Returning false leaves the click unconsumed, so the framework's default handling
                // for the preference still runs.
                return false;
            }
        });



        Preference cancelPinCode = findPreference(getString(R.string.set_cancel_pincode_option_key));
        cancelPinCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Turning the pin off sets both the stored pin and the hint to empty strings and
                // clears the user-enabled flag before the toast is shown.
                ServerSettings.getInstance(getActivity().getApplicationContext()).setPINCode(getActivity().getApplicationContext(), "");
                ServerSettings.getInstance(getActivity().getApplicationContext()).setHint(getActivity().getApplicationContext(), "");
                PrefManager.setBooleanPref(getActivity().getApplicationContext(), R.string.pref_user_enable_pincode, false);
                CommonUtils.makeToast(getActivity(), null, R.string.pin_code_canceled);

                // The whole settings activity is closed after the pin is turned off, instead of
                // only refreshing this screen.
                getActivity().finish();
                return false;
            }
        });


        Preference hintPinCode;
        hintPinCode = findPreference(getString(R.string.set_hint_option_key));

        hintPinCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Unlike the first-time hint step, this opens the hint list in its from-settings
                // mode and expects a result under SET_HINT.
                Intent intent = new Intent(getActivity(), ChooseHintListActivity.class);
                intent.putExtra(PinCodeActivity.PinCodeActivity_Operation, PinCodeActivity.PinCodeActivity_ChooseHintFromSettings);
                startActivityForResult(intent, SET_HINT);


                return false;
            }
        });


    }
}
