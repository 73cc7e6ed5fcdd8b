/*
 * Handles SMS broadcasts by logging them and running the SmsReceiver receive logic with the
 * privilege flag set to true.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class PrivilegedSmsReceiver extends SmsReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PrivilegedSmsReceiver class", "On onReceive");
        onReceiveWithPrivilege(context, intent, true);
    }
}
