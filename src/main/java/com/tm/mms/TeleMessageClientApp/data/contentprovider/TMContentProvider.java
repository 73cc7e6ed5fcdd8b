/*
 * Serves four tables (settings, message_conf, split_sms_msg_intel and
 * prepared_split_sms_msg_intel) through one content authority, each as a single directory URI.
 * Every operation matches the URI against URIMatcher, maps the match to a table name, and gets a
 * database from database(). The two split-message tables live in TMNonSecureDatabaseHelper's
 * database and the other two in TMMsgDatabaseHelper's. Queries first check the projection against
 * the table's column list, and the write methods notify observers through the content resolver.
 * query, insert, delete and update are synchronized on the provider instance, so they run one at a
 * time.
 */
package com.tm.mms.TeleMessageClientApp.data.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TMNonSecureDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableMessageConf;
import com.tm.mms.TeleMessageClientApp.data.database.TablePreparedForSplit;
import com.tm.mms.TeleMessageClientApp.data.database.TableSettings;
import com.tm.mms.TeleMessageClientApp.data.database.TableSmsSplitMsgIntel;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class TMContentProvider extends ContentProvider {

	private static String TAG = TMContentProvider.class.getSimpleName();

	public static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider";

	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/");

	private static final String SETTINGS_BASE_PATH = "settings";
	/**
	 * Match codes returned by URIMatcher. Each base path maps to one code; an unmatched URI yields
	 * NO_MATCH, which every switch below rejects with IllegalArgumentException.
	 */
	private static final int SETTINGS_DIR = 30;
	/**
	 * Directory MIME type that getType returns for the settings URI; the other ITEM_TYPE constants
	 * follow the same pattern for their tables.
	 */
	public static final String SETTINGS_ITEM_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + "settings";
	public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + SETTINGS_BASE_PATH);

	private static final String MESSAGE_CONF_BASE_PATH = "message_conf";
	private static final int MESSAGE_CONF_DIR = 40;
	public static final String MESSAGE_CONF_ITEM_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + "message_conf";
	public static final Uri MESSAGE_CONF_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + MESSAGE_CONF_BASE_PATH);

	private static final String SMS_SPLIT_MSGS_INTEL_BASE_PATH = "split_sms_msg_intel";
	private static final int SPLIT_SMS_MSGS_INTEL_DIR = 50;
	public static final String SMS_INTEL_SPLIT_MSGS_ITEM_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + "split_sms_msg_intel";
	public static final Uri SMS_INTEL_SPLIT_MSGS_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/"
					+ SMS_SPLIT_MSGS_INTEL_BASE_PATH);

	private static final String SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH = "prepared_split_sms_msg_intel";
	private static final int PREPARED_SPLIT_SMS_MSGS_INTEL_DIR = 60;
	public static final String SMS_PREPARED_INTEL_SPLIT_MSGS_ITEM_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + "prepared_split_sms_msg_intel";
	public static final Uri SMS_PREPARED_INTEL_SPLIT_MSGS_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/"
					+ SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH);

	/**
	 * Only the exact base paths are registered. A URI with a row id appended, such as the one
	 * insert returns, matches no code.
	 */
	private static final UriMatcher URIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		URIMatcher.addURI(AUTHORITY, SETTINGS_BASE_PATH, SETTINGS_DIR);
		URIMatcher.addURI(AUTHORITY, MESSAGE_CONF_BASE_PATH,
				MESSAGE_CONF_DIR);
		URIMatcher.addURI(AUTHORITY, SMS_SPLIT_MSGS_INTEL_BASE_PATH,
				SPLIT_SMS_MSGS_INTEL_DIR);
		URIMatcher.addURI(AUTHORITY, SMS_PREPARED_SPLIT_MSGS_INTEL_BASE_PATH,
				PREPARED_SPLIT_SMS_MSGS_INTEL_DIR);
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// The column check runs before the URI switch and throws on its own for an unknown URI.
		checkColumns(uri, projection);
		int uriType = URIMatcher.match(uri);
		switch (uriType) {
		case SETTINGS_DIR:
			queryBuilder.setTables("settings");
			break;
		case MESSAGE_CONF_DIR:
			queryBuilder
					.setTables("message_conf");

			// Optional thread_id query parameter on message_conf URIs: comma-separated thread ids
			// that restrict the result to those threads.
			String threadId = uri.getQueryParameter("thread_id");

			if (!TextUtils.isEmpty(threadId)) {
				// thread ids are bound as arguments, not pasted into the SQL
				String[] threadIds = threadId.split(",");
				String[] placeholders = new String[threadIds.length];
				int argsCount = selectionArgs == null ? 0 : selectionArgs.length;
				// The caller's arguments come first and the thread ids after them, because the
				// thread constraint is appended after the caller's selection. Example: selection
				// "read = ?" with args ["1"] and thread_id "5, 7" give "((read = ?) AND (thread_id
				// in (?,?)))" with args ["1","5","7"].
				String[] allArgs = new String[argsCount + threadIds.length];
				if (selectionArgs != null)
					System.arraycopy(selectionArgs, 0, allArgs, 0, argsCount);
				for (int i = 0; i < threadIds.length; i++) {
					placeholders[i] = "?";
					allArgs[argsCount + i] = threadIds[i].trim();
				}
				String threadConstraint = "thread_id"
						+ " in (" + TextUtils.join(",", placeholders) + ")";
				selection = concatenateSelection(selection, threadConstraint);
				selectionArgs = allArgs;
			}

			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			queryBuilder.setTables("split_sms_msg_intel");
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			queryBuilder
					.setTables("prepared_split_sms_msg_intel");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase database = database(uriType);
		Cursor cursor = queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI, the same URI that delete and update pass to
		// notifyChange.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}

	@Override
	public String getType(Uri uri) {
		int uriType = URIMatcher.match(uri);
		String ret;
		switch (uriType) {
		case SETTINGS_DIR:
			ret = SETTINGS_ITEM_TYPE;
			break;
		case MESSAGE_CONF_DIR:
			ret = MESSAGE_CONF_ITEM_TYPE;
			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			ret = SMS_INTEL_SPLIT_MSGS_ITEM_TYPE;
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			ret = SMS_PREPARED_INTEL_SPLIT_MSGS_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return ret;
	}

	/**
	 * Joins two WHERE clauses with AND, wrapping each in parentheses so that an OR inside either
	 * one keeps its meaning. If one side is empty the other is returned unchanged, and two empty
	 * sides give "".
	 */
	private String concatenateSelection(String selection1, String selection2) {
		if (TextUtils.isEmpty(selection1) && TextUtils.isEmpty(selection2)) {
			return "";
		} else if (!TextUtils.isEmpty(selection1)) {
			if (TextUtils.isEmpty(selection2))
				return selection1;
			else
				return "((" + selection1 + ") AND (" + selection2 + "))";
		}
		return selection2;
	}

	/**
	 * The split-message codes use TMNonSecureDatabaseHelper. Every other code, including NO_MATCH,
	 * falls to TMMsgDatabaseHelper, so insert, delete and update fetch a database before their own
	 * switch rejects an unknown URI.
	 */
	private SQLiteDatabase database(int uriType) {
		SQLiteDatabase database;
		switch (uriType) {
		case SPLIT_SMS_MSGS_INTEL_DIR:
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			database = TMNonSecureDatabaseHelper.getInstance(getContext())
					.getWritableDatabase();
			break;
		default:
			database = TMMsgDatabaseHelper.getInstance(getContext())
					.getWritableDatabase();
			break;
		}

		return database;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {

		String table;

		Uri retUri = null;

		int uriType = URIMatcher.match(uri);

		SQLiteDatabase database = database(uriType);

		switch (uriType) {
		case SETTINGS_DIR:
			table = "settings";
			break;
		case MESSAGE_CONF_DIR:
			table = "message_conf";
			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			table = "split_sms_msg_intel";
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			table = "prepared_split_sms_msg_intel";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		long rowID = database.insert(table, null, values);
		// A row id not above 0 counts as failure: the values are logged, null is returned and
		// nothing is notified.
		if (rowID > 0) {
			// The result is the request URI plus the new row id, for example .../settings/12, and
			// observers are notified on that URI.
			retUri = Uri.parse(uri.toString() + "/" + rowID);
			if (com.tm.mms.TeleMessageClientApp.data.Log.isLoggable(TAG,
					android.util.Log.VERBOSE))
				com.tm.mms.TeleMessageClientApp.data.Log.d(TAG, "insert " + uri
						+ " succeeded");
			getContext().getContentResolver().notifyChange(retUri, null);
		} else
			Log.e(TAG, "insert: failed! " + values.toString());

		return retUri;
	}

	@Override
	public synchronized int delete(Uri uri, String selection,
			String[] selectionArgs) {
		int rowsDeleted;
		int uriType = URIMatcher.match(uri);

		SQLiteDatabase database = database(uriType);

		switch (uriType) {
		case SETTINGS_DIR:
			rowsDeleted = database.delete("settings",
					selection, selectionArgs);
			break;
		case MESSAGE_CONF_DIR:
			rowsDeleted = database
					.delete("message_conf", selection,
							selectionArgs);
			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			rowsDeleted = database.delete(
					"split_sms_msg_intel", selection,
					selectionArgs);
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			rowsDeleted = database
					.delete("prepared_split_sms_msg_intel",
							selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifies even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int rowsUpdated;
		int uriType = URIMatcher.match(uri);
		SQLiteDatabase database = database(uriType);

		switch (uriType) {
		case SETTINGS_DIR:
			rowsUpdated = database.update("settings",
					values, selection, selectionArgs);
			break;
		case MESSAGE_CONF_DIR:
			rowsUpdated = database
					.update("message_conf",
							values, selection, selectionArgs);
			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			rowsUpdated = database
					.update("split_sms_msg_intel",
							values, selection, selectionArgs);
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			rowsUpdated = database
					.update("prepared_split_sms_msg_intel",
							values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Notifies even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * Picks the column list that belongs to the URI's table and validates the projection against
	 * it.
	 */
	private void checkColumns(Uri uri, String[] projection) {
		String[] available;
		int uriType = URIMatcher.match(uri);
		switch (uriType) {
		case SETTINGS_DIR:
			available = TableSettings.TABLE_SETTINGS_ALL_COLUMNS;
			checkColumns(available, projection);
			break;
		case MESSAGE_CONF_DIR:
			available = TableMessageConf.TABLE_MESSAGE_CONF_ALL_COLUMNS;
			checkColumns(available, projection);
			break;
		case SPLIT_SMS_MSGS_INTEL_DIR:
			available = TableSmsSplitMsgIntel.TABLE_SPLIT_MESSAGES_ALL_COLUMNS;
			checkColumns(available, projection);
			break;
		case PREPARED_SPLIT_SMS_MSGS_INTEL_DIR:
			available = TablePreparedForSplit.TABLE_PREPARED_SPLIT_MESSAGES_ALL_COLUMNS;
			checkColumns(available, projection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private void checkColumns(String[] available, String[] requested) {
		// A null projection means all columns and skips the check.
		if (requested != null) {
			// Compared as sets, so the order of the projection and any repeated names do not
			// matter.
			HashSet<String> requestedColumns = new HashSet<String>(
					Arrays.asList(requested));
			HashSet<String> availableColumns = new HashSet<String>(
					Arrays.asList(available));

			if (!availableColumns.containsAll(requestedColumns)) {
				throw new IllegalArgumentException(
						"Unknown columns in projection");
			}
		}
	}

}
