package com.tm.mms.TeleMessageClientApp.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The encrypted messages database: the messages and threads that TMSmsProvider serves (sms,
 * threads, canonical_addresses, attachments), the multimedia tables (pdu, part, addr), the
 * messages waiting to be sent again (pending_msgs), the send rate (rate), and the settings and
 * message_conf tables that TMContentProvider serves. One instance per process (getInstance).
 *
 * A thread's message_count, date, snippet and read follow its messages: triggers on sms update the
 * thread after every insert, update and delete, and updateThread does the same on demand.
 */
public class TMMsgDatabaseHelper extends KeyedDatabaseHelper {

	private static final String TAG = "TMMsgDatabaseHelper";

	private static final String DATABASE_NAME = "tm_msg.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ATTACHMENTS = "attachments";

	/**
	 * Attachment links of a text message, read and written by TMSmsProvider's attachments URIs.
	 */
	private static final String ATTACHMENTS_CREATE = "create table if not exists "
			+ TABLE_ATTACHMENTS + "("
			+ "sms_id integer, "
			+ "content_url text, "
			+ "offset integer);";

	private static TMMsgDatabaseHelper _instance = null;


	private TMMsgDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	public static synchronized TMMsgDatabaseHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMMsgDatabaseHelper(context.getApplicationContext());
		}
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d(TAG, "onCreate");
		TableSms.onCreate(database);
		TableThreads.onCreate(database);
		TableCanonicalAddresses.onCreate(database);
		database.execSQL(ATTACHMENTS_CREATE);
		TablePdu.onCreate(database);
		TablePart.onCreate(database);
		TableAddr.onCreate(database);
		TablePendingMsgs.onCreate(database);
		TableRate.onCreate(database);
		TableSettings.onCreate(database);
		TableMessageConf.onCreate(database);
		createThreadTriggers(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		TableSms.onUpgrade(database, oldVersion, newVersion);
		TableThreads.onUpgrade(database, oldVersion, newVersion);
		TableCanonicalAddresses.onUpgrade(database, oldVersion, newVersion);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENTS);
		database.execSQL(ATTACHMENTS_CREATE);
		TablePdu.onUpgrade(database, oldVersion, newVersion);
		TablePart.onUpgrade(database, oldVersion, newVersion);
		TableAddr.onUpgrade(database, oldVersion, newVersion);
		TablePendingMsgs.onUpgrade(database, oldVersion, newVersion);
		TableRate.onUpgrade(database, oldVersion, newVersion);
		TableSettings.onUpgrade(database, oldVersion, newVersion);
		TableMessageConf.onUpgrade(database, oldVersion, newVersion);
		createThreadTriggers(database);
	}

	/**
	 * Sets a thread's message_count (drafts not counted), date and snippet (of its latest message)
	 * and read (0 while an incoming message is unread), from its sms and pdu rows. threadExpr is
	 * the SQL that gives the thread id: "?" or a trigger's new./old.thread_id. A thread without
	 * messages keeps its row and date, with count 0 and no snippet.
	 */
	private static String updateThreadSql(String threadExpr) {
		return "UPDATE " + TableThreads.TABLE_THREADS + " SET "
				+ TableThreads.COLUMN_MESSAGE_COUNT + " = "
				+ "(SELECT COUNT(*) FROM sms WHERE thread_id = " + threadExpr + " AND type <> 3)"
				+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id = " + threadExpr + " AND msg_box <> 3), "
				+ TableThreads.COLUMN_DATE + " = COALESCE("
				+ "(SELECT MAX(date) FROM (SELECT date FROM sms WHERE thread_id = " + threadExpr
				+ " UNION ALL SELECT date * 1000 AS date FROM pdu WHERE thread_id = " + threadExpr + ")), "
				+ TableThreads.COLUMN_DATE + "), "
				+ TableThreads.COLUMN_SNIPPET + " = "
				+ "(SELECT snippet FROM (SELECT date, body AS snippet FROM sms WHERE thread_id = " + threadExpr
				+ " UNION ALL SELECT date * 1000 AS date, sub AS snippet FROM pdu WHERE thread_id = " + threadExpr + ")"
				+ " ORDER BY date DESC LIMIT 1), "
				+ TableThreads.COLUMN_READ + " = CASE "
				+ "(SELECT COUNT(*) FROM sms WHERE thread_id = " + threadExpr + " AND read = 0 AND type = 1)"
				+ " + (SELECT COUNT(*) FROM pdu WHERE thread_id = " + threadExpr + " AND read = 0 AND msg_box = 1)"
				+ " WHEN 0 THEN 1 ELSE 0 END"
				+ " WHERE " + TableThreads.COLUMN_ID + " = " + threadExpr;
	}

	private static void createThreadTriggers(SQLiteDatabase database) {
		database.execSQL("CREATE TRIGGER IF NOT EXISTS sms_update_thread_on_insert AFTER INSERT ON sms "
				+ "BEGIN " + updateThreadSql("new.thread_id") + "; END;");
		database.execSQL("CREATE TRIGGER IF NOT EXISTS sms_update_thread_on_update "
				+ "AFTER UPDATE OF thread_id, date, body, type, read ON sms "
				+ "BEGIN " + updateThreadSql("new.thread_id") + "; "
				+ updateThreadSql("old.thread_id") + "; END;");
		database.execSQL("CREATE TRIGGER IF NOT EXISTS sms_update_thread_on_delete AFTER DELETE ON sms "
				+ "BEGIN " + updateThreadSql("old.thread_id") + "; END;");
	}

	/**
	 * Brings the thread's message_count, date, snippet and read up to date with its messages.
	 */
	public static void updateThread(SQLiteDatabase db, long threadId) {
		String sql = updateThreadSql("?");
		int count = 0;
		for (int i = 0; i < sql.length(); i++) {
			if (sql.charAt(i) == '?') {
				count++;
			}
		}
		Object[] args = new Object[count];
		for (int i = 0; i < count; i++) {
			args[i] = Long.valueOf(threadId);
		}
		db.execSQL(sql, args);
	}

	/**
	 * Deletes one text message and updates its thread.
	 *
	 * @return the number of messages deleted, 0 or 1
	 */
	public static int deleteOneSms(SQLiteDatabase db, int messageId) {
		String[] args = new String[] { Integer.toString(messageId) };
		long threadId = -1;
		Cursor c = db.query(TableSms.TABLE_SMS, new String[] { TableSms.COLUMN_THREAD_ID }, "_id=?", args,
				null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				threadId = c.getLong(0);
			}
			c.close();
		}

		int rows = db.delete(TableSms.TABLE_SMS, "_id=?", args);
		if (threadId > 0) {
			updateThread(db, threadId);
		}
		return rows;
	}

	/**
	 * The id of the thread with exactly these recipients, made (with its canonical addresses) if
	 * there is none. With a groupColumn ("group_id" or "broadcast_id") the thread is the one of
	 * that group or broadcast instead, and a new one gets groupId in that column.
	 */
	public long getOrCreateThreadId(Set<String> recipients, String groupColumn, long groupId) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction, so that two callers can't both make the thread
		db.beginTransaction();
		try {
			String recipientIds = getRecipientIds(db, recipients, true);

			long threadId;
			if (groupColumn != null) {
				threadId = findThread(db, groupColumn + "=?", new String[] { Long.toString(groupId) });
			} else {
				threadId = findThread(db, TableThreads.COLUMN_RECIPIENT_IDS + "=? AND "
						+ TableThreads.COLUMN_GROUP_ID + "=0 AND " + TableThreads.COLUMN_BROADCAST_ID + "=0",
						new String[] { recipientIds });
			}

			if (threadId <= 0) {
				ContentValues values = new ContentValues(3);
				values.put(TableThreads.COLUMN_DATE, System.currentTimeMillis());
				values.put(TableThreads.COLUMN_RECIPIENT_IDS, recipientIds);
				if (groupColumn != null) {
					values.put(groupColumn, groupId);
				}
				threadId = db.insert(TableThreads.TABLE_THREADS, null, values);
				Log.d(TAG, "getOrCreateThreadId: new thread " + threadId);
			}
			db.setTransactionSuccessful();
			return threadId;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The id of the thread with this one recipient, or 0 when there is none.
	 */
	public long getThreadId(String recipient) {
		SQLiteDatabase db = getWritableDatabase();
		String recipientIds = getRecipientIds(db, Collections.singleton(recipient), false);
		if (recipientIds == null) {
			return 0;
		}
		long threadId = findThread(db, TableThreads.COLUMN_RECIPIENT_IDS + "=? AND "
				+ TableThreads.COLUMN_GROUP_ID + "=0 AND " + TableThreads.COLUMN_BROADCAST_ID + "=0",
				new String[] { recipientIds });
		return threadId > 0 ? threadId : 0;
	}

	private static long findThread(SQLiteDatabase db, String selection, String[] selectionArgs) {
		long threadId = -1;
		Cursor c = db.query(TableThreads.TABLE_THREADS, new String[] { TableThreads.COLUMN_ID }, selection,
				selectionArgs, null, null, TableThreads.COLUMN_ID);
		if (c != null) {
			if (c.moveToFirst()) {
				threadId = c.getLong(0);
			}
			c.close();
		}
		return threadId;
	}

	/**
	 * The canonical address ids of the recipients, ascending and separated by spaces, as threads
	 * keep them in recipient_ids. A missing address is added when create is true; otherwise null
	 * is returned.
	 */
	private static String getRecipientIds(SQLiteDatabase db, Set<String> recipients, boolean create) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (String recipient : recipients) {
			if (TextUtils.isEmpty(recipient)) {
				continue;
			}
			long id = getAddressId(db, recipient);
			if (id <= 0) {
				if (!create) {
					return null;
				}
				ContentValues values = new ContentValues(1);
				values.put(TableCanonicalAddresses.COLUMN_ADDRESS, recipient);
				id = db.insert(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES, null, values);
			}
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		Collections.sort(ids);
		return TextUtils.join(" ", ids);
	}

	/**
	 * The canonical address id of an address: an email address matches regardless of case, a
	 * phone number any stored number PhoneNumberUtils takes for the same. 0 when there is none.
	 */
	private static long getAddressId(SQLiteDatabase db, String address) {
		Cursor c = db.query(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES,
				TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES_ALL_COLUMNS,
				TableCanonicalAddresses.COLUMN_ADDRESS + "=?", new String[] { address }, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		boolean isEmail = UriDeclarationsMsg.TMMms.isEmailAddress(address);
		c = db.query(TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES,
				TableCanonicalAddresses.TABLE_CANONICAL_ADDRESSES_ALL_COLUMNS, null, null, null, null, null);
		try {
			while (c != null && c.moveToNext()) {
				String stored = c.getString(1);
				if (stored == null) {
					continue;
				}
				boolean same = isEmail ? address.equalsIgnoreCase(stored) : PhoneNumberUtils.compare(address, stored);
				if (same) {
					return c.getLong(0);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}
}
