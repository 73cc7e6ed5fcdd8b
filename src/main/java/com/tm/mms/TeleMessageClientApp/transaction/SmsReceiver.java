/*
 * Receives SMS-related broadcasts. onReceive forwards each one to onReceiveWithPrivilege as
 * unprivileged. That method retargets qualifying intents at SmsReceiverService and schedules them
 * as a job while holding a shared lock. Cell-broadcast actions are logged and then go through the
 * same check.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Handle incomming sms messages
 *
 */
public class SmsReceiver extends BroadcastReceiver {
    String TAG = "SmsReceiver";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SmsReceiver sInstance;

    /* we get always the same instance */
    public static SmsReceiver getInstance() {
        if (sInstance == null)
            sInstance = new SmsReceiver();
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SmsReceiver class", "On onReceive");
        onReceiveWithPrivilege(context, intent, false);
    }

    @SuppressWarnings("null")
    public void onReceiveWithPrivilege(Context context, Intent intent,
                                       boolean privileged) {
        final String action = intent.getAction();
        if ("android.provider.Telephony.SMS_EMERGENCY_CB_RECEIVED"
                .contentEquals(action)
                || "android.provider.Telephony.SMS_CB_RECEIVED"
                .contentEquals(action)) {
            Log.d(TAG, "onReceiveWithPrivilege: caught a CB intent, "
                    + "action is " + action);
        }

        Log.d("TMSmsReceiverService", "onReceiveWithPrivilege privileged="
                + privileged);
        // Unprivileged SMS_RECEIVED broadcasts are not handled here
        if (privileged
                || (!intent.getAction().equals(
                "android.provider.Telephony.SMS_RECEIVED"))) {
            // Reached by privileged calls with any action, and by unprivileged calls with any
            // action other than SMS_RECEIVED. The same intent is redirected, so its action and
            // extras reach the service along with the broadcast result code.
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            beginStartingService(context, intent);
        }
    }

    /**
     * Lock shared by scheduling and by wake-lock release, so the two never run at the same time.
     */
    final static Object mStartingServiceSync = new Object();

    static PowerManager.WakeLock mStartingService;

    public static void beginStartingService(Context context, Intent intent) {
        synchronized (mStartingServiceSync) {
            SmsReceiverService.scheduleJob(context, intent);
        }
    }

    /**
     * Releases the wake lock, if one is held.
     */
    public static void finishStartingService() {
        // Releases only if a wake lock has been stored in mStartingService; otherwise nothing
        // happens.
        synchronized (mStartingServiceSync) {
            if (mStartingService != null) {
                mStartingService.release();
            }
        }
    }
}
