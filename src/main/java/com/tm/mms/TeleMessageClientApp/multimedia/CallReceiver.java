package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * when device recieves call - this receiver is called to control the state of the mediaplayer
 */
public class CallReceiver extends BroadcastReceiver {

	TelephonyManager telephony;

	@Override
	public void onReceive(Context mContext, Intent intent) {
		ChangePhoneStateListener phoneListener = new ChangePhoneStateListener();
		telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// A new listener is registered on every broadcast. The field keeps only the
		// TelephonyManager that onDestroy later uses.
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	public void onDestroy(){
		telephony.listen(null, PhoneStateListener.LISTEN_NONE);
	}
}
