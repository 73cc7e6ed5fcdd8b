package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pdu.PduPersister;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Sends a stored MMS through TransactionService: the message moves to the outbox with its size
 * and priority, and the service sends it.
 */
public class MmsMessageSender implements MessageSender {

	private static final String TAG = "MmsMessageSender";

	/**
	 * Values of the pdu column pri.
	 */
	private static final int PRIORITY_LOW = 128;
	private static final int PRIORITY_HIGH = 130;

	private final Context mContext;
	private final Uri mMessageUri;
	private final long mMessageSize;
	private final int mPriority;

	/**
	 * @param priority an MMS priority (128 low, 129 normal, 130 high); other values keep the
	 *                 stored one
	 */
	public MmsMessageSender(Context context, Uri location, long messageSize, int priority) {
		mContext = context;
		mMessageUri = location;
		mMessageSize = messageSize;
		mPriority = priority;
	}

	@Override
	public boolean sendMessage(long token) throws MmsException {
		if (mMessageUri == null) {
			throw new MmsException("Null message uri.");
		}
		Uri outboxUri = PduPersister.getPduPersister(mContext).move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);

		ContentValues values = new ContentValues(2);
		values.put("m_size", mMessageSize);
		if (mPriority >= PRIORITY_LOW && mPriority <= PRIORITY_HIGH) {
			values.put("pri", mPriority);
		}
		SqliteWrapper.update(mContext, mContext.getContentResolver(), outboxUri, values, null, null);

		Intent intent = new Intent(mContext, TransactionService.class);
		intent.putExtra(TransactionService.EXTRA_URI, outboxUri.toString());
		intent.putExtra(TransactionService.EXTRA_TYPE, TransactionService.TYPE_SEND);
		mContext.startService(intent);
		Log.d(TAG, "sendMessage: " + outboxUri + " of thread " + token + " queued");
		return true;
	}
}
