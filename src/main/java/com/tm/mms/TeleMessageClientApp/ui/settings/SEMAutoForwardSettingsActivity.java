/*
 * Settings screen for auto-forwarding that keeps the inherited behaviour and widens which
 * destination addresses count as valid.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;

public class SEMAutoForwardSettingsActivity extends AutoForwardSettingsActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    // Accepts MMS addresses, SMS numbers and e-mail addresses
    @Override
    protected boolean isValid(String addr) {
        // The checks short-circuit in order, so the e-mail test runs only when the address is
        // neither a valid MMS address nor a well-formed SMS number.
        return MessageUtils.isValidMmsAddress(addr) ||
                PhoneNumberUtils.isWellFormedSmsAddress(addr) ||
                Telephony.Mms.isEmailAddress(addr);
    }
}
