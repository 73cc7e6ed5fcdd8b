package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.PriorityObj;
import com.tm.mms.TeleMessageClientApp.data.PriorityStorage;

import java.util.ArrayList;

/**
 * Sends a text message as SMS to each recipient. Every copy is stored in the SMS outbox and handed
 * to SmsManager; the sent result (MESSAGE_SENT, through SmsReceiver and SmsReceiverService) then
 * moves it to sent or failed.
 */
public class SmsMessageSender implements MessageSender {

	private static final String TAG = "SmsMessageSender";

	protected final Context mContext;
	protected final int mNumberOfDests;
	private final String[] mDests;
	protected final String mMessageText;
	protected final String mDisplayText;
	protected final long mThreadId;
	protected final int mPriority;
	protected long mTimestamp;

	/**
	 * @param msgText        the text that goes out
	 * @param displayMsgText the text stored for display; msgText when null
	 * @param priority       stored for each copy when 0 or more
	 */
	public SmsMessageSender(Context context, String[] dests, String msgText, String displayMsgText,
			long threadId, int priority) {
		mContext = context;
		mMessageText = msgText;
		mDisplayText = displayMsgText == null ? msgText : displayMsgText;
		if (dests != null) {
			mNumberOfDests = dests.length;
			mDests = new String[mNumberOfDests];
			System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
		} else {
			mNumberOfDests = 0;
			mDests = null;
		}
		mTimestamp = System.currentTimeMillis();
		mThreadId = threadId;
		mPriority = priority;
	}

	@Override
	public boolean sendMessage(long token) throws MmsException {
		if (TextUtils.isEmpty(mMessageText) || TextUtils.isEmpty(mMessageText.trim())
				|| mNumberOfDests == 0) {
			// Don't try to send an empty message.
			throw new MmsException("Null message body or dest.");
		}

		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> parts = divideMessage(smsManager, mMessageText);

		for (int i = 0; i < mNumberOfDests; i++) {
			String dest = mDests[i];
			if (TextUtils.isEmpty(dest)) {
				continue;
			}

			Uri uri = Telephony.Sms.addMessageToUri(mContext, mContext.getContentResolver(),
					Telephony.Sms.Outbox.CONTENT_URI, dest, mDisplayText, null, mTimestamp,
					true /* read */, false /* deliveryReport */, mThreadId);
			if (uri == null) {
				throw new MmsException("SmsMessageSender: cannot store the message to " + dest);
			}
			long msgId = ContentUris.parseId(uri);
			if (mPriority >= 0 && msgId > 0) {
				PriorityStorage.addPriorityToDataStorage(
						new PriorityObj(msgId, mThreadId, String.valueOf(mPriority)), mContext);
			}

			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
			for (int j = 0; j < parts.size(); j++) {
				Intent intent = new Intent(SmsReceiverService.MESSAGE_SENT_ACTION, uri, mContext,
						SmsReceiver.class);
				intent.putExtra(SmsReceiverService.EXTRA_LAST_PART, j == parts.size() - 1);
				sentIntents.add(PendingIntent.getBroadcast(mContext, j, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			}

			try {
				smsManager.sendMultipartTextMessage(dest, null, parts, sentIntents, null);
				Log.d(TAG, "sendMessage: " + parts.size() + " part(s) to " + dest + " as " + uri);
			} catch (Exception e) {
				Log.e(TAG, "sendMessage: SmsManager refused the message " + uri, e);
				Telephony.Sms.moveMessageToFolder(mContext, uri, 5);
				throw new MmsException("SmsMessageSender.sendMessage: caught " + e + " from SmsManager");
			}
		}
		return true;
	}

	/**
	 * The parts SmsManager would send. When SmsManager cannot split (no telephony), the text is
	 * cut at the single-part limits: 153 GSM 7-bit or 67 UCS-2 characters per part.
	 */
	private static ArrayList<String> divideMessage(SmsManager smsManager, String text) {
		ArrayList<String> parts = null;
		try {
			parts = smsManager.divideMessage(text);
		} catch (Exception e) {
			Log.w(TAG, "divideMessage: " + e);
		}
		if (parts != null && !parts.isEmpty()) {
			return parts;
		}

		parts = new ArrayList<String>();
		int[] params = null;
		try {
			params = SmsMessage.calculateLength(text, false);
		} catch (Exception e) {
			Log.w(TAG, "calculateLength: " + e);
		}
		boolean sevenBit = params == null || params[3] == SmsMessage.ENCODING_7BIT;
		int single = sevenBit ? 160 : 70;
		int multi = sevenBit ? 153 : 67;
		if (text.length() <= single) {
			parts.add(text);
			return parts;
		}
		for (int start = 0; start < text.length(); start += multi) {
			parts.add(text.substring(start, Math.min(text.length(), start + multi)));
		}
		return parts;
	}
}
