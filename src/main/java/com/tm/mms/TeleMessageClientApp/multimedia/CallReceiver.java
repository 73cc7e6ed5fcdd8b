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
	static ChangePhoneStateListener phoneListener;

	@Override
	public void onReceive(Context mContext, Intent intent) {
		if (phoneListener == null) {
			phoneListener = new ChangePhoneStateListener();
		}
		telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The same listener is reused on every broadcast. The fields keep the
		// TelephonyManager and listener that onDestroy later uses.
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	public void onDestroy(){
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}
}
