package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 *
 *  Data storage for the split SMS messages that were put back together. The class keeps them in
 *  the split_sms_msg_intel table (one row per split message) and caches them per thread, each
 *  object under the SMS id of every one of its parts.
 *
 */
public class SplitMsgStorage {

	private static SplitMsgStorage _instance;
	private static String TAG = "SplitMsgStorage";

	private static final String IDS_SEPARATOR = ",";

	/**
	 * Cache: thread id -> (SMS id of a part -> its split message). Null means not loaded yet; each
	 * accessor loads it from the content provider on first use.
	 */
	private HashMap<Long, HashMap<Long, SplitMgObj>> _splitMessages = null;

	private SplitMsgStorage() {
	}

	/**
	 * Returns this singleton's instance
	 * @return the singleton instance
	 */
	public static synchronized SplitMsgStorage getInstance() {
		if (_instance == null) {
			_instance = new SplitMsgStorage();
		}
		return _instance;
	}

	/**
	 * Gets the split message that holds this SMS
	 * @param threadId the thread's id
	 * @param msgId the SMS id of one of its parts
	 * @param context app context used to access DB
	 * @return the split message, or null when the SMS is not part of one
	 */
	public synchronized SplitMgObj getSplitMsgObjByIds(long threadId, long msgId, Context context) {
		HashMap<Long, SplitMgObj> threadSplits = getFromDataStorage(context).get(threadId);
		if (threadSplits == null) {
			return null;
		}
		return threadSplits.get(msgId);
	}

	/**
	 * Gets the split messages of a thread
	 * @param context app context used to access DB
	 * @param threadId the thread's id
	 * @return SMS id of each part -> its split message (one object under several keys), or null
	 * when the thread has none
	 */
	public synchronized HashMap<Long, SplitMgObj> getSplitMsgObjByThreadId(Context context, long threadId) {
		HashMap<Long, SplitMgObj> threadSplits = getFromDataStorage(context).get(threadId);
		if (threadSplits == null || threadSplits.isEmpty()) {
			return null;
		}
		return new HashMap<Long, SplitMgObj>(threadSplits);
	}

	/**
	 * Number of split messages in the thread.
	 */
	public synchronized int getMsgCount(long threadId) {
		HashMap<Long, SplitMgObj> threadSplits = getFromDataStorage(TeleMessageApp.getTeleMessageAppContext()).get(threadId);
		if (threadSplits == null) {
			return 0;
		}
		return new HashSet<SplitMgObj>(threadSplits.values()).size();
	}

	/**
	 * Number of SMS in the thread that are parts of a split message.
	 */
	public synchronized int getSmsCount(long threadId) {
		HashMap<Long, SplitMgObj> threadSplits = getFromDataStorage(TeleMessageApp.getTeleMessageAppContext()).get(threadId);
		if (threadSplits == null) {
			return 0;
		}
		int count = 0;
		for (SplitMgObj obj : new HashSet<SplitMgObj>(threadSplits.values())) {
			count += obj.getMessagesIds().size();
		}
		return count;
	}

	/**
	 * A split message is valid when every one of its parts is among the messages.
	 * @param splitMsgObj the split message
	 * @param messagesMap the thread's messages, by id (SMS ids as they are, MMS ids negated)
	 * @param context app context
	 * @return true when none of its parts is missing
	 */
	public boolean isSplitMsgObjValid(SplitMgObj splitMsgObj, HashMap<Long, MessageItem> messagesMap, Context context) {
		if (splitMsgObj == null || messagesMap == null || splitMsgObj.getMessagesIds().isEmpty()) {
			return false;
		}
		for (Long msgId : splitMsgObj.getMessagesIds()) {
			if (!messagesMap.containsKey(msgId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the split message to the Data Storage. A split message of the same thread that shares a
	 * part with it is replaced.
	 * @param splitMgObj the split message to be added
	 * @param context app context used to access DB
	 */
	public synchronized void addSplitMsgToDataStorage(SplitMgObj splitMgObj, Context context) {
		if (splitMgObj == null || splitMgObj.getMessagesIds().isEmpty()) {
			return;
		}

		HashMap<Long, HashMap<Long, SplitMgObj>> splitMessages = getFromDataStorage(context);
		long threadId = splitMgObj.getThreadId();
		HashMap<Long, SplitMgObj> threadSplits = splitMessages.get(threadId);
		if (threadSplits == null) {
			threadSplits = new HashMap<Long, SplitMgObj>();
			splitMessages.put(threadId, threadSplits);
		}

		HashSet<SplitMgObj> replaced = new HashSet<SplitMgObj>();
		for (Long msgId : splitMgObj.getMessagesIds()) {
			SplitMgObj old = threadSplits.get(msgId);
			if (old != null) {
				replaced.add(old);
			}
		}
		for (SplitMgObj old : replaced) {
			for (Long msgId : old.getMessagesIds()) {
				threadSplits.remove(msgId);
			}
			deleteFromDB(context, old);
		}

		for (Long msgId : splitMgObj.getMessagesIds()) {
			threadSplits.put(msgId, splitMgObj);
		}
		writeToDataStorage(splitMgObj, context);
		Log.d(TAG, "addSplitMsgToDataStorage ; thread = " + threadId + " parts = " + splitMgObj.getMessagesIds().size());
	}

	/**
	 * Writes the split message's unread count to the DB
	 * @return true when its row was updated
	 */
	public synchronized boolean updateUnreadCount(Context context, SplitMgObj splitMgObj) {
		if (splitMgObj == null) {
			return false;
		}
		try {
			ContentValues values = new ContentValues(1);
			values.put("unread_count", splitMgObj.unreadCount());
			int count = SqliteWrapper.update(context, context.getContentResolver(),
					TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI, values,
					"thread_id = ? AND msgs_ids = ?",
					new String[] { String.valueOf(splitMgObj.getThreadId()), join(splitMgObj.getMessagesIds()) });
			return count > 0;
		} catch (Exception e) {
			Log.e(TAG, "updateUnreadCount", e);
		}
		return false;
	}

	/**
	 * Deletes the split messages of a thread from the cache and the DB
	 */
	public synchronized void deleteThreadFromDataStorage(long threadId, Context context) {
		getFromDataStorage(context).remove(threadId);
		SqliteWrapper.delete(context, context.getContentResolver(), TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI,
				"thread_id = ?", new String[] { String.valueOf(threadId) });
	}

	/**
	 * Deletes every split message from the cache and the DB
	 */
	public synchronized void deleteAllFromDataStorage(Context context) {
		_splitMessages = new HashMap<Long, HashMap<Long, SplitMgObj>>();
		SqliteWrapper.delete(context, context.getContentResolver(), TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI, null, null);
	}

	/**
	 * Empties only the cache; the DB rows remain and are read again on the next use.
	 */
	public synchronized void clear() {
		_splitMessages = null;
	}

	/**
	 * Gets the split messages from DB, once
	 */
	private HashMap<Long, HashMap<Long, SplitMgObj>> getFromDataStorage(Context context) {
		if (_splitMessages != null) {
			return _splitMessages;
		}

		HashMap<Long, HashMap<Long, SplitMgObj>> splitMessages = new HashMap<Long, HashMap<Long, SplitMgObj>>();
		if (context == null) {
			return splitMessages;
		}

		Cursor cursor = null;
		try {
			cursor = SqliteWrapper.query(context, context.getContentResolver(),
					TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI, null, null, null, "_id");
			if (cursor != null) {
				int threadIdIndex = cursor.getColumnIndex("thread_id");
				int bodyIndex = cursor.getColumnIndex("body");
				int idsIndex = cursor.getColumnIndex("msgs_ids");
				int tsIndex = cursor.getColumnIndex("msgs_timestamps");
				int unreadIndex = cursor.getColumnIndex("unread_count");
				while (cursor.moveToNext()) {
					long threadId = cursor.getLong(threadIdIndex);
					ArrayList<Long> ids = split(cursor.getString(idsIndex));
					if (ids.isEmpty()) {
						continue;
					}
					SplitMgObj obj = new SplitMgObj(cursor.getString(bodyIndex), ids, split(cursor.getString(tsIndex)),
							threadId, cursor.getInt(unreadIndex));
					HashMap<Long, SplitMgObj> threadSplits = splitMessages.get(threadId);
					if (threadSplits == null) {
						threadSplits = new HashMap<Long, SplitMgObj>();
						splitMessages.put(threadId, threadSplits);
					}
					for (Long msgId : ids) {
						threadSplits.put(msgId, obj);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getFromDataStorage", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		_splitMessages = splitMessages;
		return _splitMessages;
	}

	/**
	 * Writes the split message to DB
	 */
	private void writeToDataStorage(SplitMgObj splitMgObj, Context context) {
		try {
			ContentValues values = new ContentValues(6);
			values.put("thread_id", splitMgObj.getThreadId());
			values.put("body", splitMgObj.getMsgBody());
			values.put("msgs_ids", join(splitMgObj.getMessagesIds()));
			values.put("msgs_timestamps", join(splitMgObj.getMessagesTs()));
			if (!splitMgObj.getMessagesTs().isEmpty()) {
				values.put("date", splitMgObj.getMessagesTs().get(0));
			}
			values.put("unread_count", splitMgObj.unreadCount());
			SqliteWrapper.insert(context, context.getContentResolver(), TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI, values);
		} catch (Exception e) {
			Log.e(TAG, "writeToDataStorage", e);
		}
	}

	private void deleteFromDB(Context context, SplitMgObj splitMgObj) {
		SqliteWrapper.delete(context, context.getContentResolver(), TMContentProvider.SMS_INTEL_SPLIT_MSGS_CONTENT_URI,
				"thread_id = ? AND msgs_ids = ?",
				new String[] { String.valueOf(splitMgObj.getThreadId()), join(splitMgObj.getMessagesIds()) });
	}

	private static String join(ArrayList<Long> values) {
		return TextUtils.join(IDS_SEPARATOR, values);
	}

	private static ArrayList<Long> split(String values) {
		ArrayList<Long> ret = new ArrayList<Long>();
		if (!TextUtils.isEmpty(values)) {
			for (String value : values.split(IDS_SEPARATOR)) {
				try {
					ret.add(Long.parseLong(value.trim()));
				} catch (NumberFormatException e) {
					Log.e(TAG, "split ; bad value " + value);
				}
			}
		}
		return ret;
	}
}
