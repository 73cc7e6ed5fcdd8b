package com.tm.mms.TeleMessageClientApp;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * The carrier's MMS settings, read once at start from the phone's carrier configuration. Values
 * the carrier does not give keep their defaults: MMS enabled, no email gateway, and a text of 4
 * SMS parts or more sent as MMS.
 */
public class MmsConfig {

	private static final String TAG = "MmsConfig";

	private static final int DEFAULT_SMS_TO_MMS_TEXT_THRESHOLD = 4;

	private static boolean sMmsEnabled = true;
	private static String sEmailGateway = null;
	private static int sSmsToMmsTextThreshold = DEFAULT_SMS_TO_MMS_TEXT_THRESHOLD;

	public static void init(Context context) {
		Bundle config = null;
		try {
			SmsManager smsManager = SmsManager.getDefault();
			if (smsManager != null) {
				config = smsManager.getCarrierConfigValues();
			}
		} catch (Exception e) {
			// No telephony on this device: the defaults stay.
			Log.w(TAG, "no carrier configuration: " + e);
		}
		if (config == null) {
			return;
		}

		sMmsEnabled = config.getBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, sMmsEnabled);

		String gateway = config.getString(SmsManager.MMS_CONFIG_EMAIL_GATEWAY_NUMBER);
		sEmailGateway = TextUtils.isEmpty(gateway) ? null : gateway;

		int threshold = config.getInt(SmsManager.MMS_CONFIG_SMS_TO_MMS_TEXT_THRESHOLD, -1);
		// A threshold of 0 or less means the carrier sets none.
		if (threshold > 0) {
			sSmsToMmsTextThreshold = threshold;
		}
		Log.d(TAG, "mmsEnabled=" + sMmsEnabled + " emailGateway=" + sEmailGateway
				+ " smsToMmsTextThreshold=" + sSmsToMmsTextThreshold);
	}

	public static boolean getMmsEnabled() {
		return sMmsEnabled;
	}

	/**
	 * The number through which an SMS reaches an email address, or null when the carrier has
	 * none.
	 */
	public static String getEmailGateway() {
		return sEmailGateway;
	}

	/**
	 * The number of SMS parts from which a text is sent as MMS.
	 */
	public static int getSmsToMmsTextThreshold() {
		return sSmsToMmsTextThreshold;
	}
}
