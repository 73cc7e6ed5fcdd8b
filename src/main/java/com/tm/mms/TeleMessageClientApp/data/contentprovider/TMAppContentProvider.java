/*
 * Exposes the app's SQLCipher-backed tables to other components as a content provider under one
 * authority. Each public method matches the incoming URI against the static URIMatcher, turns the
 * match code into a table name and runs the matching SQLiteDatabase call on the writable database
 * of the singleton TMDatabaseHelper. In query, the two merge URIs skip the database entirely and
 * instead combine a local contacts cursor with a company contacts cursor through
 * SearchContactsUtils. Queries check the projection against the column array each table declares
 * before anything runs. Returned cursors are tied to the query URI, so the change notifications
 * that insert, update and delete send reach open cursors.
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
import com.tm.mms.TeleMessageClientApp.data.database.TMDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.TableCMAS;
import com.tm.mms.TeleMessageClientApp.data.database.TableCallback;
import com.tm.mms.TeleMessageClientApp.data.database.TableContactsInGroups;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionData;
import com.tm.mms.TeleMessageClientApp.data.database.TableDistributionMembers;
import com.tm.mms.TeleMessageClientApp.data.database.TableGroup;
import com.tm.mms.TeleMessageClientApp.data.database.TableHasIpCapability;
import com.tm.mms.TeleMessageClientApp.data.database.TableMsgStatus;
import com.tm.mms.TeleMessageClientApp.data.database.TablePriority;
import com.tm.mms.TeleMessageClientApp.data.database.TableSplitMsgs;
import com.tm.mms.TeleMessageClientApp.data.database.TableTMContacts;
import com.tm.mms.TeleMessageClientApp.data.database.TableThreadInfo;

import java.util.Arrays;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.apache.commons.lang.ArrayUtils;

/**
 * Every method dispatches through URIMatcher. Adding a table therefore means registering its path
 * in the static block and adding a case to query, insert, delete, update, getType and
 * checkColumns. Each of those switches ends in an IllegalArgumentException for any code it does
 * not list.
 */
public class TMAppContentProvider extends ContentProvider {

	private static String TAG = "TMAppContentProvider";
	/**
	 * This authority is the host part of every public content URI below and of every matcher
	 * entry, so clients and the matcher agree only while both are built from this one constant.
	 */
	private static final String AUTHORITY = "com.tm.mms.TeleMessageClientApp.data.contentprovider.app";
	/**
	 * Each base path is also the literal table name used in the switches below; for example,
	 * "callback" is both the URI segment and the table.
	 */
	private static final String CALLBACK_BASE_PATH = "callback";
	private static final String PRIORITY_BASE_PATH = "priority";
	private static final String THREAD_INFO_BASE_PATH = "thread_info";
	private static final String CMAS_BASE_PATH = "cmas";
	private static final String SPLIT_MSGS_BASE_PATH = "split_msgs";
	private static final String TM_CONTACTS_BASE_PATH = "tm_contacts";
	private static final String TM_GROUPS_BASE_PATH = "groups";
	private static final String TM_GROUP_CONTACTS_BASE_PATH = "table_group_members";
	private static final String TM_MERGE_BASE_PATH = "mergeContacts";
	private static final String TM_MERGE_DETAILS_BASE_PATH = "allContactsFragment";

	/**
	 * These codes continue after the codes 1 to 10 declared below. The switches key only on the
	 * int the matcher returns, so every code must be unique; a reused value would also fail to
	 * compile as a duplicate case label.
	 */
	private static final int TM_DISTRIBUTION_MEMBERS = 11;
	private static final int TM_DISTRIBUTION_DATA = 12;
	private static final int TM_DIST_DATA_JOIN_DIST_MEMBERS = 13;
	private static final int TM_MESSAGE_STATUS_READ = 14;
	private static final int TM_MESSAGE_STATUS_DELIVERED = 15;
	private static final int TM_MESSAGE_STATUS_SENT = 16;
	private static final int TM_MESSAGE_STATUS_ALL = 17;
	private static final int TM_HAS_IP_CAPABILITY_DIR = 18;
	private static final String TM_DISTRIBUTION_MEMBERS_PATH = "distribution_members";
	private static final String TM_DISTRIBUTION_DATA_PATH = "distribution_data";
	/**
	 * Only query has a case for this code; insert, delete and update do not list it, so a write
	 * through this URI throws IllegalArgumentException.
	 */
	public static final String TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH = "join_distribution_data_distribution_memebers_tables";
	public static final String TM_MESSAGE_STATUS_READ_PATH = "table_msg_status";
	public static final String TM_MESSAGE_STATUS_DELIVERED_PATH = "table_msg_status";
	public static final String TM_MESSAGE_STATUS_SENT_PATH = "table_msg_status";
	public static final String TM_MESSAGE_STATUS_ALL_PATH = "table_msg_status";
	public static final String TM_HAS_IP_CAPABILITY_PATH = "table_has_ip_capability";

	private static final int CALLBACK_DIR = 1;
	private static final int PRIORITY_DIR = 2;
	private static final int THREAD_INFO_DIR = 3;
	private static final int CMAS_DIR = 4;
	private static final int SPLIT_MSGS_DIR = 5;
	private static final int TM_CONTACTS_DIR = 6;
	private static final int TM_GROUP_DIR = 7;
	private static final int TM_GROUP_CONTACTS_DIR = 8;
	private static final int TM_MERGE_CONTACTS_CURSOR = 9;
	private static final int TM_MERGE_CONTACTS_DETAILS_CURSOR = 10;
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY+ "/");

	/**
	 * Clients pass these whole-table URIs. No item pattern is registered, so appending a row id to
	 * one of them gives a URI the matcher rejects.
	 */
	public static final Uri CALLBACK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CALLBACK_BASE_PATH);
	public static final Uri PRIORITY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PRIORITY_BASE_PATH);
	public static final Uri THREAD_INFO_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + THREAD_INFO_BASE_PATH);
	public static final Uri CMAS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CMAS_BASE_PATH);
	public static final Uri SPLIT_MSGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SPLIT_MSGS_BASE_PATH);
	public static final Uri TM_CONTACTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_CONTACTS_BASE_PATH);
	public static final Uri TM_GROUPS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_GROUPS_BASE_PATH);
	public static final Uri TM_GROUP_CONTACTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_GROUP_CONTACTS_BASE_PATH);
	public static final Uri TM_MERGE_CONTACTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MERGE_BASE_PATH);
	public static final Uri TM_MERGE_DETAILS_CONTACTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MERGE_DETAILS_BASE_PATH);
	public static final Uri TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_DISTRIBUTION_MEMBERS_PATH);
	public static final Uri TM_DISTRIBUTION_DATA_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_DISTRIBUTION_DATA_PATH);
	public static final Uri TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH);
	public static final Uri TM_MESSAGE_STATUS_READ_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MESSAGE_STATUS_READ_PATH);
	public static final Uri TM_MESSAGE_STATUS_DELIVERED_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MESSAGE_STATUS_DELIVERED_PATH);
	public static final Uri TM_MESSAGE_STATUS_SENT_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MESSAGE_STATUS_SENT_PATH);
	public static final Uri TM_MESSAGE_STATUS_PATH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_MESSAGE_STATUS_ALL_PATH);
	public static final Uri TM_HAS_IP_CAPABILITY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TM_HAS_IP_CAPABILITY_PATH);

	public static final String CALLBACK_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/callback";
	public static final String PRIORITY_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/priority";
	public static final String THREAD_INFO_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/thread_info";
	public static final String CMAS_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/cmas";
	public static final String SPLIT_MSGS_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/split_msgs";
	public static final String TM_CONTACTS_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/tm_contacts";
	public static final String TM_GROUPS_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/groups";
	public static final String TM_GROUP_CONTACTS_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/table_group_members";
	public static final String TM_DISTRIBUTION_ITEM_TYPE = "vnd.android.cursor.item/distribution_members";
	public static final String TM_DISTRIBUTION_DATA_ITEM_TYPE = "vnd.android.cursor.item/distribution_data";

	/**
	 * For any URI that was not registered, the matcher returns NO_MATCH (-1), which reaches each
	 * switch's default and throws IllegalArgumentException.
	 */
	private static final UriMatcher URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIMatcher.addURI(AUTHORITY, CALLBACK_BASE_PATH, CALLBACK_DIR);
		URIMatcher.addURI(AUTHORITY, PRIORITY_BASE_PATH, PRIORITY_DIR);
		URIMatcher.addURI(AUTHORITY, THREAD_INFO_BASE_PATH, THREAD_INFO_DIR);
		URIMatcher.addURI(AUTHORITY, CMAS_BASE_PATH, CMAS_DIR);
		URIMatcher.addURI(AUTHORITY, SPLIT_MSGS_BASE_PATH, SPLIT_MSGS_DIR);
		URIMatcher.addURI(AUTHORITY, TM_CONTACTS_BASE_PATH, TM_CONTACTS_DIR);
		URIMatcher.addURI(AUTHORITY, TM_GROUPS_BASE_PATH, TM_GROUP_DIR);
		URIMatcher.addURI(AUTHORITY, TM_GROUP_CONTACTS_BASE_PATH, TM_GROUP_CONTACTS_DIR);
		URIMatcher.addURI(AUTHORITY, TM_MERGE_BASE_PATH, TM_MERGE_CONTACTS_CURSOR);
		URIMatcher.addURI(AUTHORITY, TM_MERGE_DETAILS_BASE_PATH, TM_MERGE_CONTACTS_DETAILS_CURSOR);
		URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_MEMBERS_PATH, TM_DISTRIBUTION_MEMBERS);
		URIMatcher.addURI(AUTHORITY, TM_DISTRIBUTION_DATA_PATH, TM_DISTRIBUTION_DATA);
		URIMatcher.addURI(AUTHORITY, TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH, TM_DIST_DATA_JOIN_DIST_MEMBERS);
		URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_READ_PATH, TM_MESSAGE_STATUS_READ);
		URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_DELIVERED_PATH, TM_MESSAGE_STATUS_DELIVERED);
		URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_SENT_PATH, TM_MESSAGE_STATUS_SENT);
		URIMatcher.addURI(AUTHORITY, TM_MESSAGE_STATUS_ALL_PATH, TM_MESSAGE_STATUS_ALL);
		URIMatcher.addURI(AUTHORITY, TM_HAS_IP_CAPABILITY_PATH, TM_HAS_IP_CAPABILITY_DIR);
	}

	@Override
	public boolean onCreate() {
		// Initialises the shared Log helper with this provider's context, so that later calls such
		// as the logging in insert have an instance to use.
		Log.createInstance(getContext());
		return false;
	}

	/**
	 * Returns a cursor over the matched table, or, for the two merge URIs, one combined contact
	 * cursor. It throws IllegalArgumentException for an unmatched URI or for a projection column
	 * the table does not declare.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Runs first, so an unknown URI or an unknown projection column throws before any database
		// is opened. The two merge codes pass through without any column check.
		checkColumns(uri, projection);
		int uriType = URIMatcher.match(uri);
		Cursor queryCursor = null;
		// In this branch selectionArgs are not used as SQL bind values. Index 0 is parsed as an
		// int contact type, and index 1 is an exclusion string handed to SearchContactsUtils.
		if (uriType == TM_MERGE_CONTACTS_CURSOR) {
			// The local cursor gets only the selection. The contact type and the exclusion string
			// go only to the company cursor below.
			Cursor localCursor = SearchContactsUtils.getLocalContactsCursor(
					getContext(), selection);
			Cursor companyCursor;
			// These are the defaults when selectionArgs is null or empty: contact type 0 and no
			// exclusion ids.
			int iContactType = 0;
			String sExculdeIds = null;
			if (selectionArgs != null && selectionArgs.length > 0){
				// Integer.valueOf throws NumberFormatException when the first argument is not an
				// integer. For example, "2" gives 2, but "abc" aborts the whole query.
				iContactType = Integer.valueOf(selectionArgs[0]);
				if (selectionArgs.length > 1) {
					sExculdeIds = selectionArgs[1];
				}
				else {
					sExculdeIds = null;
				}
			}
			String realSelection = selection;
			companyCursor = SearchContactsUtils.getCompanyContactsCursorUnique(
					getContext(), realSelection, iContactType, sExculdeIds);
			// The merged cursor built here, with flag true, is what the caller receives. The
			// details branch below joins with flag false.
			queryCursor = SearchContactsUtils.joinCursors(localCursor,
					companyCursor, true, getContext());
		} else if (uriType == TM_MERGE_CONTACTS_DETAILS_CURSOR) {

			// Unlike the merge branch, both sources here receive the contact type, and each gets
			// its own exclusion string: index 1 for company contacts and index 2 for local phone
			// contacts. For selectionArgs {"1", "a", "b"}, the company cursor excludes "a" and the
			// local cursor excludes "b". With only {"1"}, both exclusions stay null.
			Cursor localCursor;
			Cursor companyCursor;
			int iContactType = 0;
			String sCompanyExculdeIds = null;
			String sPhoneExculdeIds= null;
			if (selectionArgs != null && selectionArgs.length > 0){
				iContactType = Integer.valueOf(selectionArgs[0]);
				if (selectionArgs.length > 1)
					sCompanyExculdeIds = selectionArgs[1];
				else
					sCompanyExculdeIds = null;
			    if (selectionArgs.length > 2)
			    	sPhoneExculdeIds = selectionArgs[2];
			    else
			    	sPhoneExculdeIds = null;

			}

			localCursor = SearchContactsUtils.getLocalContactsCursor(
						getContext(), selection,iContactType,sPhoneExculdeIds);
			companyCursor = SearchContactsUtils.getCompanyContactsCursor(
						getContext(), selection,iContactType,sCompanyExculdeIds);
	 		queryCursor = SearchContactsUtils.joinCursors(localCursor,
					companyCursor, false, getContext());

		}  else {

			// Each case only sets the FROM clause. The selection, its arguments and sortOrder go
			// straight through to SQLite, with no GROUP BY or HAVING.
			switch (uriType) {
			case SPLIT_MSGS_DIR:
				queryBuilder.setTables("split_msgs");
				break;
			case TM_CONTACTS_DIR:
				queryBuilder.setTables("tm_contacts");
				break;
			case TM_GROUP_DIR:
				queryBuilder.setTables("groups");
				break;
			case TM_GROUP_CONTACTS_DIR:
				queryBuilder.setTables("table_group_members");
				break;
			case CALLBACK_DIR:
				queryBuilder.setTables("callback");
				break;
			case PRIORITY_DIR:
				queryBuilder.setTables("priority");
				break;
			case THREAD_INFO_DIR:
				queryBuilder.setTables("thread_info");
				break;
			case CMAS_DIR:
				queryBuilder.setTables("cmas");
				break;
            case TM_DISTRIBUTION_MEMBERS:
                queryBuilder.setTables("distribution_members");
                break;
            case TM_DISTRIBUTION_DATA:
                queryBuilder.setTables("distribution_data");
                break;
            case TM_DIST_DATA_JOIN_DIST_MEMBERS:
                // The LEFT JOIN keeps distribution_data rows that have no members; their member
                // columns come back null. A projection for this URI must use names found in the
                // combined column arrays that checkColumns builds.
                String path = "distribution_data LEFT JOIN distribution_members ON distribution_data._id = distribution_members.distribution_id";
                queryBuilder.setTables(path);
                break;
            case TM_MESSAGE_STATUS_READ:
                queryBuilder.setTables(TM_MESSAGE_STATUS_READ_PATH);
                break;
            case TM_MESSAGE_STATUS_DELIVERED:
                queryBuilder.setTables(TM_MESSAGE_STATUS_DELIVERED_PATH);
                break;
            case TM_MESSAGE_STATUS_SENT:
                queryBuilder.setTables(TM_MESSAGE_STATUS_SENT_PATH);
                break;
            case TM_MESSAGE_STATUS_ALL:
                queryBuilder.setTables(TM_MESSAGE_STATUS_ALL_PATH);
                break;
			case TM_HAS_IP_CAPABILITY_DIR:
				queryBuilder.setTables("table_has_ip_capability");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			// Every branch opens the same singleton helper's database. The returned cursor stays
			// bound to that database, and as with any provider cursor, the caller closes it.
			SQLiteDatabase database = TMDatabaseHelper.getInstance(getContext()).getWritableDatabase();
			// A null projection selects every column of the FROM clause, and checkColumns lets a
			// null projection through.
			queryCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);
		}
		// Only a non-null cursor is registered. It then observes this URI, so the notifyChange
		// calls in delete and update on the same URI, and the one in insert on the row URI, can
		// prompt a reload.
		if (queryCursor != null)
			queryCursor.setNotificationUri(getContext().getContentResolver(),
					uri);
		return queryCursor;
	}

	/**
	 * Returns only directory MIME types, each built as vnd.android.cursor.dir/ plus the path, for
	 * example vnd.android.cursor.dir/callback. The two merge codes have no case here and throw
	 * just as unmatched URIs do.
	 */
	@Override
	public String getType(Uri uri) {
		int uriType = URIMatcher.match(uri);
		switch (uriType) {
		case CALLBACK_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CALLBACK_BASE_PATH;
		case PRIORITY_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + PRIORITY_BASE_PATH;
		case THREAD_INFO_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + THREAD_INFO_BASE_PATH;
		case CMAS_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CMAS_BASE_PATH;
		case SPLIT_MSGS_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SPLIT_MSGS_BASE_PATH;
		case TM_CONTACTS_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_CONTACTS_BASE_PATH;
		case TM_GROUP_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_GROUPS_BASE_PATH;
		case TM_GROUP_CONTACTS_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_GROUP_CONTACTS_BASE_PATH;
		case TM_HAS_IP_CAPABILITY_DIR:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_HAS_IP_CAPABILITY_PATH;
		case TM_DISTRIBUTION_MEMBERS:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_DISTRIBUTION_MEMBERS_PATH;
		case TM_DISTRIBUTION_DATA:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_DISTRIBUTION_DATA_PATH;
		case TM_DIST_DATA_JOIN_DIST_MEMBERS:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_DIST_DATA_JOIN_DIST_MEMBERS_PATH;
		// All four status codes share one table path, so they report the same type.
		case TM_MESSAGE_STATUS_READ:
		case TM_MESSAGE_STATUS_DELIVERED:
		case TM_MESSAGE_STATUS_SENT:
		case TM_MESSAGE_STATUS_ALL:
			return ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + TM_MESSAGE_STATUS_ALL_PATH;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	private String concatenateSelection(String selection1, String selection2) {
		if (TextUtils.isEmpty(selection1) && TextUtils.isEmpty(selection2))
			return "";
		else if (!TextUtils.isEmpty(selection1) && TextUtils.isEmpty(selection2))
			return selection1;
		else if (TextUtils.isEmpty(selection1) && !TextUtils.isEmpty(selection2))
			return selection2;
		else {
			String and = " AND ";
			return "(" + "(" + selection1 + ")" + and + "(" + selection2 + ")" + ")";
		}
	}

	/**
	 * Maps the URI to a table, inserts the values and returns a row URI. It returns null instead
	 * of throwing when SQLite rejects the row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase database = TMDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();

		// The join URI and the merge URIs have no case here, so inserting through them throws
		// IllegalArgumentException.
		int uriType = URIMatcher.match(uri);
		String table_name;
		switch (uriType) {
		case SPLIT_MSGS_DIR:
			table_name = "split_msgs";
			break;
		case TM_CONTACTS_DIR:
			table_name = "tm_contacts";
			break;
		case TM_GROUP_DIR:
			table_name = "groups";
			break;
		case TM_GROUP_CONTACTS_DIR:
			table_name = "table_group_members";
			break;
		case CALLBACK_DIR:
			table_name = "callback";
			break;
		case PRIORITY_DIR:
			table_name = "priority";
			break;
		case THREAD_INFO_DIR:
			table_name = "thread_info";
			break;
		case CMAS_DIR:
			table_name = "cmas";
			break;
        case TM_DISTRIBUTION_MEMBERS:
            table_name = "distribution_members";
            break;
        case TM_DISTRIBUTION_DATA:
            table_name = "distribution_data";
            break;
		case TM_MESSAGE_STATUS_READ:
			table_name = TM_MESSAGE_STATUS_READ_PATH;
			break;
		case TM_MESSAGE_STATUS_DELIVERED:
			table_name = TM_MESSAGE_STATUS_DELIVERED_PATH;
			break;
		case TM_MESSAGE_STATUS_SENT:
			table_name = TM_MESSAGE_STATUS_SENT_PATH;
			break;
		case TM_MESSAGE_STATUS_ALL:
			table_name = TM_MESSAGE_STATUS_ALL_PATH;
			break;
		case TM_HAS_IP_CAPABILITY_DIR:
			table_name = "table_has_ip_capability";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Because the null-column hack argument is null, an empty ContentValues cannot be
		// inserted; SQLite then reports -1.
		long rowId = database.insert(table_name , null, values);
		// SQLite returns -1 on failure, and rowids start at 1, so any positive id means a row was
		// written.
		if (rowId > 0) {
			// The row URI appends the id to the request URI: .../callback with id 42 gives
			// .../callback/42. This child URI is not matched by URIMatcher, so it serves for
			// notifications, but query, update, delete and getType all reject it.
			Uri returnUri = Uri.parse(uri.toString() + "/" + rowId);

			if (Log.isLoggable(TAG, android.util.Log.VERBOSE))
				Log.d(TAG, "insert " + uri + " succeeded");
			// Notifying the child URI still reaches cursors registered on the table URI, because
			// setNotificationUri observes descendant URIs too.
			getContext().getContentResolver().notifyChange(returnUri, null);

			return returnUri;
		}

		// insert failed.
		Log.e(TAG, "insert: failed! " + values.toString());

		// Callers must treat a null result as a failed insert, since no exception is raised.
		return null;
	}

	/**
	 * Deletes the rows that match the selection from the mapped table and returns the count the
	 * database reports. A null selection removes every row of the table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase database = TMDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();
		int delCount = 0;
		int uriType = URIMatcher.match(uri);

		// The join URI and the merge URIs have no delete case, so they fall to the default and
		// throw.
		switch (uriType) {
		case SPLIT_MSGS_DIR:
			delCount = database.delete("split_msgs",
					selection, selectionArgs);
			break;
		case TM_CONTACTS_DIR:
			delCount = database.delete("tm_contacts", selection,
					selectionArgs);
			break;

		case TM_GROUP_DIR:
			delCount = database.delete("groups", selection, selectionArgs);
			break;
		case TM_GROUP_CONTACTS_DIR:
			delCount = database.delete("table_group_members",
					selection, selectionArgs);
			break;
		case CALLBACK_DIR:
			delCount = database.delete("callback", selection, selectionArgs);
			break;
		case PRIORITY_DIR:
			delCount = database.delete("priority", selection, selectionArgs);
			break;
		case THREAD_INFO_DIR:
			delCount = database.delete("thread_info", selection, selectionArgs);
			break;
		case CMAS_DIR:
			delCount = database.delete("cmas", selection, selectionArgs);
			break;
        case TM_DISTRIBUTION_MEMBERS:
            delCount = database.delete("distribution_members", selection, selectionArgs);
            break;
        case TM_DISTRIBUTION_DATA:
            delCount = database.delete("distribution_data", selection, selectionArgs);
            break;
		case TM_MESSAGE_STATUS_READ:
			delCount = database.delete(TM_MESSAGE_STATUS_READ_PATH, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_DELIVERED:
			delCount = database.delete(TM_MESSAGE_STATUS_DELIVERED_PATH, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_SENT:
			delCount = database.delete(TM_MESSAGE_STATUS_SENT_PATH, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_ALL:
			delCount = database.delete(TM_MESSAGE_STATUS_ALL_PATH, selection, selectionArgs);
			break;

		case TM_HAS_IP_CAPABILITY_DIR:
			delCount = database.delete("table_has_ip_capability", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The change is announced on the table URI, not on a row URI, and it is sent even when
		// delCount is 0. Observers may therefore requery after a delete that removed nothing.
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	/**
	 * Uses the same table mapping as delete. The distribution tables, the join URI and the merge
	 * URIs have no case here, so they fall to the default throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase database = TMDatabaseHelper.getInstance(getContext())
				.getWritableDatabase();
		int updateCount = 0;
		int uriType = URIMatcher.match(uri);
		switch (uriType) {
		case SPLIT_MSGS_DIR:
			updateCount = database.update("split_msgs",
					values, selection, selectionArgs);
			break;
		case TM_CONTACTS_DIR:
			updateCount = database.update("tm_contacts", values,
					selection, selectionArgs);
			break;
		case TM_GROUP_DIR:
			updateCount = database.update("groups", values, selection,
					selectionArgs);
			break;
		case TM_GROUP_CONTACTS_DIR:
			updateCount = database.update(
					"table_group_members", values,
					selection, selectionArgs);
			break;
		case CALLBACK_DIR:
			updateCount = database.update("callback", values, selection, selectionArgs);
			break;
		case PRIORITY_DIR:
			updateCount = database.update("priority", values, selection, selectionArgs);
			break;
		case THREAD_INFO_DIR:
			updateCount = database.update("thread_info", values, selection, selectionArgs);
			break;
		case CMAS_DIR:
			updateCount = database.update("cmas", values, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_READ:
			updateCount = database.update(TM_MESSAGE_STATUS_READ_PATH, values, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_DELIVERED:
			updateCount = database.update(TM_MESSAGE_STATUS_DELIVERED_PATH, values, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_SENT:
			updateCount = database.update(TM_MESSAGE_STATUS_SENT_PATH, values, selection, selectionArgs);
			break;
		case TM_MESSAGE_STATUS_ALL:
			updateCount = database.update(TM_MESSAGE_STATUS_ALL_PATH, values, selection, selectionArgs);
			break;
		case TM_HAS_IP_CAPABILITY_DIR:
			updateCount = database.update("table_has_ip_capability", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// As in delete, the change is announced on the table URI whatever updateCount is.
		getContext().getContentResolver().notifyChange(uri, null);
		return updateCount;
	}

	/**
	 * Picks the declared column array for the matched table, and an unmatched URI throws here
	 * first. The merge codes skip validation, since their cursors come from SearchContactsUtils
	 * rather than from a table.
	 */
	private void checkColumns(Uri uri, String[] projection) {
		int uriType = URIMatcher.match(uri);
		switch (uriType) {
		case SPLIT_MSGS_DIR:
			checkColumns(TableSplitMsgs.TABLE_SPLIT_MESSAGES_ALL_COLUMNS, projection);
			break;
		case TM_CONTACTS_DIR:
			checkColumns(TableTMContacts.TABLE_TM_CONTACTS_ALL_COLUMNS, projection);
			break;
		case TM_GROUP_DIR:
			checkColumns(TableGroup.TABLE_GROUP_ALL_COLUMNS, projection);
			break;
		case TM_GROUP_CONTACTS_DIR:
			checkColumns(TableContactsInGroups.TABLE_TM_GROUP_CONTACTS_ALL_COLUMNS,
					projection);
			break;
		case CALLBACK_DIR:
			checkColumns(TableCallback.TABLE_CALLBACK_ALL_COLUMNS, projection);
			break;
		case PRIORITY_DIR:
			checkColumns(TablePriority.TABLE_PRIORITY_ALL_COLUMNS, projection);
			break;
		case THREAD_INFO_DIR:
			checkColumns(TableThreadInfo.TABLE_THREAD_INFO_ALL_COLUMNS, projection);
			break;
		case CMAS_DIR:
			checkColumns(TableCMAS.TABLE_CMAS_ALL_COLUMNS, projection);
			break;
		case TM_MERGE_CONTACTS_CURSOR:
		case TM_MERGE_CONTACTS_DETAILS_CURSOR:
			break;
        case TM_DISTRIBUTION_MEMBERS:
            checkColumns(TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
            break;
        case TM_DISTRIBUTION_DATA:
            checkColumns(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, projection);
            break;
        case TM_DIST_DATA_JOIN_DIST_MEMBERS:
            // ArrayUtils.addAll concatenates both arrays and keeps duplicates, so a projection may
            // name any column from either table. The cast holds because the result takes the
            // String component type of the first array.
            String[] allColumnData = (String[]) ArrayUtils.addAll(TableDistributionData.TABLE_MESSAGE_CONF_ALL_COLUMNS, TableDistributionMembers.TABLE_MESSAGE_CONF_ALL_COLUMNS);
            checkColumns(allColumnData, projection);
            break;
        case TM_MESSAGE_STATUS_READ:
			checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
			break;
		case TM_MESSAGE_STATUS_DELIVERED:
			checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
			break;
		case TM_MESSAGE_STATUS_SENT:
			checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
			break;
		case TM_MESSAGE_STATUS_ALL:
			checkColumns(TableMsgStatus.TABLE_MSG_STATUS_ALL_COLUMNS, projection);
			break;
		case TM_HAS_IP_CAPABILITY_DIR:
			checkColumns(TableHasIpCapability.TABLE_HAS_IP_CAPABILITY_ALL_COLUMNS, projection);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * A projection is accepted only when every requested name appears verbatim in available.
	 * Expressions such as count(*), or names that are not listed, throw. A null projection,
	 * meaning all columns, passes, and so does an empty array, because the empty set is contained
	 * in any set.
	 */
	private void checkColumns(String[] available, String[] requested) {
		if (requested != null) {
			// Building sets drops duplicate requested names, so {"_id", "_id"} is checked exactly
			// like {"_id"}.
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(requested));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

			if (!availableColumns.containsAll(requestedColumns))
				throw new IllegalArgumentException("Unknown columns in projection");
		}
	}
}
