package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.CallbackObj;
import com.tm.mms.TeleMessageClientApp.data.CallbackStorage;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityObj;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASDataStorage;
import com.tm.mms.TeleMessageClientApp.data.cmas.CMASObject;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsMessage;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingEnabledState;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.messagingstate.IMessagingState;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Handles, in the background, what SmsReceiver passes on: received SMS (stored through the
 * current messaging state, with the activation-password check, callback, priority and CMAS data
 * of the PDU, then notified) and the sent results of SmsMessageSender.
 */
public class SmsReceiverService extends JobIntentService {

	private static final String TAG = "SmsReceiverService";

	/**
	 * Job id of this class; 1900 to 1904 belong to the other job intent services.
	 */
	private static final int JOB_ID = 1905;

	public static final String MESSAGE_SENT_ACTION = "com.tm.mms.TeleMessageClientApp.transaction.MESSAGE_SENT";

	/**
	 * Set on the sent intent of the last part of a message; only its success marks the message
	 * sent.
	 */
	public static final String EXTRA_LAST_PART = "last_part";

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_DELIVER_ACTION = "android.provider.Telephony.SMS_DELIVER";

	/**
	 * SMS folder types.
	 */
	private static final int MESSAGE_TYPE_SENT = 2;
	private static final int MESSAGE_TYPE_FAILED = 5;

	/**
	 * Queues the intent (SmsReceiver sets its component to this class and adds the broadcast's
	 * result code as "result").
	 */
	public static void scheduleJob(Context context, Intent intent) {
		enqueueWork(context, SmsReceiverService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		String action = intent.getAction();
		int result = intent.getIntExtra("result", 0);
		Log.d(TAG, "onHandleWork action=" + action + " result=" + result);
		try {
			if (MESSAGE_SENT_ACTION.equals(action)) {
				handleSmsSent(intent, result);
			} else if (SMS_RECEIVED_ACTION.equals(action) || SMS_DELIVER_ACTION.equals(action)) {
				handleSmsReceived(intent);
			}
		} catch (Exception e) {
			Log.e(TAG, "onHandleWork failed for " + action, e);
		} finally {
			SmsReceiver.finishStartingService();
		}
	}

	/**
	 * A sent result for one part of a message from SmsMessageSender. Any failed part marks the
	 * message failed; the success of the last part marks it sent unless a part has failed.
	 */
	private void handleSmsSent(Intent intent, int result) {
		Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		boolean lastPart = intent.getBooleanExtra(EXTRA_LAST_PART, true);
		if (result == Activity.RESULT_OK) {
			if (lastPart && !isInFailedFolder(uri)) {
				Log.d(TAG, "handleSmsSent: " + uri + " sent");
				Telephony.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_SENT);
			}
		} else {
			Log.e(TAG, "handleSmsSent: " + uri + " failed, result " + result);
			Telephony.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_FAILED);
			MessagingNotification.updateSendFailedNotification(this);
		}
		CommonUtils.sendObserverEvent(this);
	}

	/**
	 * Whether an earlier part has already moved the message to the failed folder.
	 */
	private boolean isInFailedFolder(Uri uri) {
		Cursor c = getContentResolver().query(uri, new String[] { "type" }, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			return c.moveToFirst() && c.getInt(0) == MESSAGE_TYPE_FAILED;
		} finally {
			c.close();
		}
	}

	private void handleSmsReceived(Intent intent) {
		String action = intent.getAction();
		DefaultMessagingManager manager = DefaultMessagingManager.getInstance(this);
		IMessagingState state = manager.getMessagingState();
		// As the default SMS app the message comes twice, as SMS_DELIVER and SMS_RECEIVED; only
		// the one the app is meant to handle is taken.
		if (state instanceof DefaultMessagingEnabledState && !action.equals(manager.smsIntetToHandle())) {
			Log.d(TAG, "handleSmsReceived: " + action + " ignored, handled as " + manager.smsIntetToHandle());
			return;
		}

		// Callback number, priority and CMAS alert from the CDMA bearer data, when there is any.
		String callback = null;
		String priority = null;
		CMASObject cmasObj = null;
		try {
			Object[] pduData = isCdmaFormat(intent) ? SMSPduDataManager.getData(intent) : null;
			if (pduData != null) {
				callback = (String) pduData[SMSPduDataManager.CALLBACK_INDEX];
				priority = (String) pduData[SMSPduDataManager.PRIORITY_INDEX];
				cmasObj = (CMASObject) pduData[SMSPduDataManager.CMAS_INDEX];
			}
		} catch (Exception e) {
			Log.w(TAG, "handleSmsReceived: no bearer data: " + e);
		}

		SmsMessage[] msgs = null;
		try {
			msgs = android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
		} catch (Exception e) {
			Log.e(TAG, "handleSmsReceived: unreadable PDU in " + action, e);
		}
		boolean hasMessage = msgs != null && msgs.length > 0 && msgs[0] != null;
		if (!hasMessage && cmasObj == null) {
			Log.e(TAG, "handleSmsReceived: no message in " + action);
			return;
		}
		SmsMessage sms = hasMessage ? msgs[0] : null;
		String address = hasMessage ? sms.getOriginatingAddress() : null;

		// Before activation an SMS may carry the sign-up password.
		if (cmasObj == null && !PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false)
				&& sms.getMessageBody() != null) {
			if (CommonUtils.getInstance(this).getSupportIpMessaging()) {
				state.checkForPasswordAndSignupUserIP(this, sms, callback);
			} else {
				state.checkForPasswordAndSignupUser(this, sms, callback);
			}
		}

		String msgData;
		if (cmasObj != null) {
			msgData = storeCmasMessage(sms, cmasObj);
		} else {
			if (TextUtils.isEmpty(address)) {
				Log.e(TAG, "handleSmsReceived: message without a sender dropped");
				return;
			}
			msgData = state.insertSmsMessage(this, msgs, address, callback);
		}
		// Null: this state leaves storing to the default SMS app.
		if (msgData == null) {
			Log.d(TAG, "handleSmsReceived: not stored by this app");
			return;
		}

		// "id threadId date body "
		String[] fields = msgData.split(" ", 4);
		long msgId;
		long threadId;
		long date;
		try {
			msgId = Long.parseLong(fields[0]);
			threadId = Long.parseLong(fields[1]);
			date = Long.parseLong(fields[2]);
		} catch (Exception e) {
			Log.e(TAG, "handleSmsReceived: unexpected store result " + msgData, e);
			return;
		}
		String body = fields.length > 3 ? fields[3].trim() : "";
		Log.d(TAG, "handleSmsReceived: stored message " + msgId + " in thread " + threadId);

		if (!TextUtils.isEmpty(callback)) {
			CallbackStorage.addCallbackToDataStorage(new CallbackObj(msgId, callback, threadId, date), this);
		}
		if (!TextUtils.isEmpty(priority)) {
			PriorityStorage.addPriorityToDataStorage(new PriorityObj(msgId, threadId, priority), this);
		}
		TTLService.insertNewMessage(this, msgId, threadId);

		if (PrefManager.getBooleanPref(this, R.string.pref_key_reassembly_sms, false)) {
			SplitSmsMessage split = new SplitSmsMessage(body, msgId, date, threadId);
			if (split.isSplitMessage()) {
				SplitSmsManager.getInstance().preparedSplit(this, split);
			}
		}

		ArrayList<Long> threadIds = new ArrayList<Long>();
		threadIds.add(threadId);
		MessagingNotification.updateNewMessageIndicator(this, false, true, true, threadIds);
		CommonUtils.sendObserverEvent(this);
	}

	/**
	 * Whether the PDUs are CDMA (3GPP2) ones, whose bearer data SMSPduDataManager reads: the
	 * intent's format, or the phone type when the intent has none.
	 */
	private boolean isCdmaFormat(Intent intent) {
		String format = intent.getStringExtra("format");
		if (format != null) {
			return "3gpp2".equals(format);
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}

	/**
	 * Stores a CMAS alert as an inbox message from its alert class, and its record with the
	 * message and thread ids. sms is null when the platform could not read the PDU. Returns "id threadId date body " as insertSmsMessage does.
	 */
	private String storeCmasMessage(SmsMessage sms, CMASObject cmasObj) {
		String address = cmasObj.getClassName();
		if (TextUtils.isEmpty(address)) {
			address = getString(R.string.cmas_snippet);
		}
		String body = cmasObj.getAlertText();
		if (body == null) {
			body = (sms == null || sms.getMessageBody() == null) ? "" : sms.getMessageBody();
		}
		long date = System.currentTimeMillis();
		long threadId = Telephony.Threads.getOrCreateThreadId(this, address, false);

		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", 0);
		if (sms != null) {
			values.put("protocol", sms.getProtocolIdentifier());
		}
		values.put("thread_id", threadId);
		Uri uri = com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper.insert(this, getContentResolver(),
				Telephony.Sms.Inbox.CONTENT_URI, values);
		if (uri == null) {
			Log.e(TAG, "storeCmasMessage: insert failed");
			return null;
		}
		long msgId = android.content.ContentUris.parseId(uri);

		cmasObj.setMessageId(msgId);
		cmasObj.setThreadId(threadId);
		cmasObj.setArrivalDate(date);
		CMASDataStorage.getInstance().addCmasMsgToDataStorage(cmasObj, this);
		return msgId + " " + threadId + " " + date + " " + body + " ";
	}
}
