package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

/**
 * How the app handles SMS/MMS in its current role: the default SMS app, not the default, or a
 * system without a default SMS app role. DefaultMessagingManager picks the state.
 */
public interface IMessagingState {

	/**
	 * Stores (or finds) an incoming SMS and returns its id, thread id, date and body separated by
	 * spaces, or null when nothing was stored.
	 */
	String insertSmsMessage(Context context, SmsMessage[] msgs, String address, String callback);

	void checkForPasswordAndSignupUserIP(Context context, SmsMessage smsMessage, String callBackNumber);

	void checkForPasswordAndSignupUser(Context context, SmsMessage smsMessage, String callBackNumber);

	/**
	 * The intent action incoming SMS are taken from in this state.
	 */
	String getSmsIntent();

	String getSecureSmsIntent();

	/**
	 * The intent action incoming MMS are taken from in this state.
	 */
	String getMmsIntent();

	/**
	 * Whether the app may act as the SMS app (send and store SMS itself).
	 */
	boolean allowAppActivation();

	/**
	 * Maps a picked media cursor to the matching row of modelUri where needed; otherwise returns c.
	 */
	Cursor processCursor(Cursor c, Uri uri, Uri modelUri, Context context);
}
