/*
 * Adapts the auto-forward settings screen in three ways. It retitles the enable checkbox, accepts
 * only well-formed SMS addresses, and turns forwarding off when it is enabled with an empty number
 * as the user leaves.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;

public class IPAutoForwardSettingsActivity extends AutoForwardSettingsActivity {

    CheckBoxPreference enableAutoForward;
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        enableAutoForward = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_auto_forward));
        enableAutoForward.setTitle(getString(R.string.pref_title_set_auto_forward_number));
    }

    @Override
    protected boolean isValid(String number) {
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }
    
    @Override
    public void onBackPressed() {
        clearAutoForwardIfNoNumber();
        super.onBackPressed();
    }
    
    @Override
    protected void onStop() {
        // Runs on every stop as well as on back, so leaving by other routes, such as switching
        // apps, also clears an enabled forward that has no number.
        clearAutoForwardIfNoNumber();
        super.onStop();
    }
    
    private void clearAutoForwardIfNoNumber() {
        boolean isForwardEnabled = PrefManager.getBooleanPref(getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
        if(isForwardEnabled) {
            
            // Reads the edit field's current text, so an empty field counts even if nothing was
            // saved. Both the stored flag and the checkbox are cleared so they agree.
            String number = _setAutoForwardNumberPref.getEditText().getText().toString();
            if(TextUtils.isEmpty(number)) {
                PrefManager.setBooleanPref(getApplicationContext(), R.string.pref_key_enable_auto_forward, false);
                enableAutoForward.setChecked(false);
            }
            
        }
    }
   
}
