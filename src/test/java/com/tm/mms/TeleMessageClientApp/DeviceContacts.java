/*
 * Keeps raw contacts, contacts, data rows and groups in one in-memory SQLite database, and answers
 * each contacts URI by mapping it in target() to a read view, a writable table and an extra
 * selection with its arguments. query() reads through the view; insert, update and delete write to
 * the table, and update and delete first find the rows' ids through the same view. Inserts keep
 * the derived columns current: each raw contact gets its own contacts row, phone rows set
 * has_phone_number, and name rows set the raw contact's display name. Every write notifies the
 * written URI. The static helpers seed rows through the ContentResolver, so install() has to run
 * before any of them.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (com.android.contacts), which Robolectric does not
 * have: raw contacts, their contacts, data rows (names, numbers, emails, group memberships) and
 * groups in an in-memory SQLite database, served through the URIs the app uses. Tests seed it with
 * {@link #addContact} and read it back through the ContentResolver. It also seeds the company
 * contacts and app users that the app's contacts sync keeps in its tm_contacts table.
 */
public class DeviceContacts extends ContentProvider {

	/**
	 * Created in onCreate(); it lives only as long as this provider instance, so every install()
	 * starts with empty tables.
	 */
	private SQLiteDatabase db;

	/** Registers the provider for com.android.contacts and grants the app the contacts permissions. */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		// Registering under the contacts authority sends every ContentResolver call for contacts
		// URIs, from the app and from the tests, to this class.
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(DeviceContacts.class).create(info);
		// The permissions are granted so that permission checks in the app's contacts code pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
	}

	/** Adds a contact the way the phone's contacts app would; returns its raw contact id. */
	public static long addContact(String name, String... numbers) {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		// Both account columns are set to the same fixed value, and the insert goes through
		// insert(), which also creates the contacts row and links it.
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "local");
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
		long rawId = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		// Each entry holding an "@" becomes an email row of work type, and any other entry becomes
		// a mobile phone row; Phone.NUMBER and Phone.TYPE name the same data1 and data2 columns
		// that the email kinds use.
		for (String number : numbers) {
			values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			boolean email = number.contains("@");
			values.put(ContactsContract.Data.MIMETYPE, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, email ? Email.TYPE_WORK : Phone.TYPE_MOBILE);
			context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return rawId;
	}

	/**
	 * Marks the contact's numbers as those of app users, as the app's contacts sync leaves them: a
	 * row of type 2 in the app's tm_contacts table per number, with the number's data row id and
	 * the raw contact id.
	 */
	public static void markUsesApp(long rawId) {
		Context context = RuntimeEnvironment.getApplication();
		// Phone.CONTENT_URI maps to data/phones, so only this raw contact's phone rows come back;
		// its email rows are left out.
		Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.NUMBER },
				Phone.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, null);
		while (phones.moveToNext()) {
			ContentValues values = new ContentValues();
			// Each row gets the number, type 2, the data row id under local_raw_id and the raw
			// contact id under local_data_id.
			values.put("mobile", phones.getString(1));
			values.put("contact_type", 2);
			values.put("local_raw_id", phones.getLong(0));
			values.put("local_data_id", rawId);
			context.getContentResolver().insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, values);
		}
		phones.close();
	}

	/**
	 * A contact of the user's company, as the company contacts' sync leaves it in the app's
	 * tm_contacts table: type 1, with the app, keyed by its server id.
	 */
	public static void addCompanyContact(String name, String number, long serverId) {
		// Only tm_contacts gets this row; no raw contact is created here, so the person is
		// invisible to the device contact queries.
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("mobile", number);
		values.put("contact_type", 1);
		values.put("local_raw_id", serverId);
		RuntimeEnvironment.getApplication().getContentResolver().insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		StringBuilder dataColumns = new StringBuilder();
		// Creates the generic columns data1 to data15; the kind constants of ContactsContract map
		// onto them, for example the number to data1 and the type to data2.
		for (int i = 1; i <= 15; i++) {
			dataColumns.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
				+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
				+ " display_name_source INTEGER DEFAULT 0, sort_key TEXT, sort_key_alt TEXT, starred INTEGER DEFAULT 0,"
				+ " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
				+ " send_to_voicemail INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0)");
		// Each contact takes its name columns from the raw contact that name_raw_contact_id points
		// to, through view_contacts.
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
				+ " lookup TEXT, photo_id INTEGER, photo_file_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT,"
				+ " has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1,"
				+ " in_default_directory INTEGER DEFAULT 1, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
				+ " last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
				+ " contact_last_updated_timestamp INTEGER, pinned INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, is_read_only INTEGER DEFAULT 0,"
				+ " data_version INTEGER DEFAULT 0" + dataColumns + ", data_sync1, data_sync2, data_sync3, data_sync4)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, system_id TEXT,"
				+ " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
				+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1,"
				+ " should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0,"
				+ " group_is_read_only INTEGER DEFAULT 0, res_package TEXT, title_res INTEGER)");
		// An inner join, so a contact whose naming raw contact is gone drops out of this view.
		db.execSQL("CREATE VIEW view_contacts AS SELECT c.*, r.display_name AS display_name,"
				+ " r.display_name_alt AS display_name_alt, r.display_name_source AS display_name_source,"
				+ " r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt"
				+ " FROM contacts c JOIN raw_contacts r ON r._id = c.name_raw_contact_id");
		db.execSQL("CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts");
		// Gives each data row its raw contact's account columns and its contact's name and photo
		// columns, so selections on data URIs can filter by contact_id or display_name.
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
				+ " r.account_type AS account_type, r.data_set AS data_set, r.sourceid AS sourceid, r.version AS version,"
				+ " r.dirty AS dirty, r.deleted AS deleted, c.display_name AS display_name,"
				+ " c.display_name_alt AS display_name_alt, c.display_name_source AS display_name_source,"
				+ " c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, c.lookup AS lookup, c.photo_id AS photo_id,"
				+ " c.photo_file_id AS photo_file_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri,"
				+ " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group,"
				+ " c.starred AS starred, c.times_contacted AS times_contacted,"
				+ " c.last_time_contacted AS last_time_contacted, c.custom_ringtone AS custom_ringtone,"
				+ " c.send_to_voicemail AS send_to_voicemail, c.name_raw_contact_id AS name_raw_contact_id"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id");
		// Renames the phone data columns to the names a phone lookup returns, with the contact id
		// as _id and the data row id as data_id.
		db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, data._id AS data_id, display_name, lookup,"
				+ " photo_id, photo_uri, photo_thumb_uri, has_phone_number, in_visible_group, starred, times_contacted,"
				+ " last_time_contacted, custom_ringtone, send_to_voicemail, data1 AS number, data2 AS type,"
				+ " data3 AS label, data4 AS normalized_number FROM view_data data WHERE mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "'");
		// summ_count is the number of distinct contacts that have a membership row whose data1
		// holds the group's id.
		db.execSQL("CREATE VIEW view_groups AS SELECT g.*, (SELECT COUNT(DISTINCT contact_id) FROM view_data d"
				+ " WHERE d.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "' AND d.data1 = g._id) AS summ_count"
				+ " FROM groups g");
		return true;
	}

	/** The view read for the URI, and the selection it adds (its arguments go first). */
	private static final class Target {
		/**
		 * The view query() reads for the URI; its extra columns are why selections can use names
		 * the table lacks.
		 */
		String view;
		/**
		 * An extra condition for the URI, with "?" placeholders that args fills; the caller's
		 * selection is ANDed after it.
		 */
		String selection;
		List<String> args = new ArrayList<String>();
		/**
		 * The table that insert, update and delete write; it stays null for phone_lookup URIs, so
		 * update and delete refuse those.
		 */
		String table;
	}

	private Target target(Uri uri) {
		List<String> path = uri.getPathSegments();
		Target t = new Target();
		String first = path.isEmpty() ? "" : path.get(0);
		String last = path.isEmpty() ? "" : path.get(path.size() - 1);
		// The id fallback further down uses this: a two-segment path ending in digits, such as
		// raw_contacts/7, selects _id 7 when no other selection was set.
		boolean hasId = path.size() == 2 && TextUtils.isDigitsOnly(last);
		if ("contacts".equals(first)) {
			t.view = "view_contacts";
			t.table = "contacts";
			// contacts/filter/ann matches display names that start with "ann" or that have a word
			// starting with "ann" after a space.
			if (path.size() == 3 && "filter".equals(path.get(1))) {
				t.selection = "display_name LIKE ? OR display_name LIKE ?";
				t.args.add(last + "%");
				t.args.add("% " + last + "%");
			} else if (path.size() == 2 && "filter".equals(path.get(1))) {
				// contacts/filter with no text selects every contact.
				t.selection = null;
			} else if (path.size() >= 2 && TextUtils.isDigitsOnly(path.get(1))) {
				// contacts/3/data and contacts/3/photo read data rows of contact 3, and the photo
				// form keeps only photo rows; contacts/3 alone selects contact 3.
				if (path.size() == 3 && ("data".equals(last) || "photo".equals(last))) {
					t.view = "view_data";
					t.table = "data";
					t.selection = "photo".equals(last) ? "contact_id=? AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'"
							: "contact_id=?";
				} else {
					t.selection = "_id=?";
				}
				t.args.add(path.get(1));
			}
		} else if ("raw_contacts".equals(first)) {
			t.view = "view_raw_contacts";
			t.table = "raw_contacts";
		} else if ("data".equals(first)) {
			t.view = "view_data";
			t.table = "data";
			// data/phones and data/emails limit rows to one kind; a lookup compares data1 without
			// case, a filter matches a name prefix or any part of data1, and data/phones/9 selects
			// row 9.
			if (path.size() >= 2 && ("phones".equals(path.get(1)) || "emails".equals(path.get(1)))) {
				boolean phones = "phones".equals(path.get(1));
				t.selection = "mimetype=?";
				t.args.add(phones ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
				if (path.size() == 4 && "lookup".equals(path.get(2))) {
					t.selection += " AND data1=? COLLATE NOCASE";
					t.args.add(last);
				} else if (path.size() == 4 && "filter".equals(path.get(2))) {
					t.selection += " AND (display_name LIKE ? OR data1 LIKE ?)";
					t.args.add(last + "%");
					t.args.add("%" + last + "%");
				} else if (path.size() == 3 && TextUtils.isDigitsOnly(last)) {
					t.selection += " AND _id=?";
					t.args.add(last);
				}
				// Returning here skips the id fallback, which the phones and emails forms have
				// already handled.
				return t;
			}
		} else if ("groups".equals(first) || "groups_summary".equals(first)) {
			t.view = "view_groups";
			t.table = "groups";
		} else if ("phone_lookup".equals(first) && path.size() == 2) {
			t.view = "view_phone_lookup";
			StringBuilder ids = new StringBuilder();
			// Matching uses PhoneNumberUtils.compare, not SQL, so differently formatted forms of
			// one number can match; the matching data ids become an IN list.
			Cursor c = db.rawQuery("SELECT data_id, number FROM view_phone_lookup", null);
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(c.getString(1), last)) {
					ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
				}
			}
			c.close();
			// No match gives "data_id IN ()", which SQLite accepts and which matches no row.
			t.selection = "data_id IN (" + ids + ")";
			return t;
		} else {
			throw new IllegalArgumentException("unknown contacts URI " + uri);
		}
		// A selection is only set here if none was set above, so contacts/5, which already has
		// "_id=?", does not get a second placeholder.
		if (hasId && t.selection == null) {
			t.selection = "_id=?";
			t.args.add(last);
		}
		return t;
	}

	/**
	 * Empty parts are dropped, so one side alone comes back without parentheses; two sides are
	 * each wrapped, so an OR inside one side cannot escape the AND.
	 */
	private static String and(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return b;
		}
		if (TextUtils.isEmpty(b)) {
			return a;
		}
		return "(" + a + ") AND (" + b + ")";
	}

	/**
	 * The target's arguments come first because its selection comes first in and(); reversing them
	 * would bind the caller's values to the target's placeholders.
	 */
	private static String[] args(Target t, String[] selectionArgs) {
		List<String> all = new ArrayList<String>(t.args);
		if (selectionArgs != null) {
			for (String a : selectionArgs) {
				all.add(a);
			}
		}
		return all.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		// The limit can also come inside sortOrder: "display_name ASC LIMIT 5" gives the limit "5"
		// and the order "display_name ASC", since " limit " is 7 characters long.
		String limit = uri.getQueryParameter("limit");
		if (sortOrder != null) {
			// Lower-casing is used only to find the position; the substrings are cut from the
			// original text.
			int at = sortOrder.toLowerCase().indexOf(" limit ");
			if (at >= 0) {
				limit = sortOrder.substring(at + 7).trim();
				sortOrder = sortOrder.substring(0, at);
			}
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(t.view);
		Cursor c = builder.query(db, projection, and(t.selection, selection), args(t, selectionArgs), null, null,
				sortOrder, limit);
		// Cursors watch the authority URI, and every changed URI lies under it.
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		// The copy gets the derived columns put into it, and the caller's values are never
		// changed.
		values = new ContentValues(values);
		long id;
		if ("raw_contacts".equals(t.table)) {
			id = db.insert("raw_contacts", null, values);
			ContentValues contact = new ContentValues();
			contact.put("name_raw_contact_id", id);
			contact.put("lookup", "raw" + id);
			// Every raw contact gets its own contacts row, which takes its name from that raw
			// contact, with lookup "raw" followed by the raw id; the raw row is then linked back
			// to it.
			long contactId = db.insert("contacts", null, contact);
			db.execSQL("UPDATE raw_contacts SET contact_id=? WHERE _id=?", new Object[] { contactId, id });
		} else if ("data".equals(t.table)) {
			String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
			long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				// Phone.NORMALIZED_NUMBER is data4, which view_phone_lookup returns as
				// normalized_number.
				values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
				db.execSQL("UPDATE contacts SET has_phone_number=1 WHERE _id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
						new Object[] { rawId });
			}
			id = db.insert("data", null, values);
			// This runs after the insert, so updateName finds the new name row.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				updateName(rawId);
			}
		} else if ("groups".equals(t.table)) {
			id = db.insert("groups", null, values);
		} else {
			throw new IllegalArgumentException("no insert into " + uri);
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	/** The raw contact's display name from its structured name, as the real provider makes it. */
	private void updateName(long rawId) {
		// For structured names data1 is the display name, data2 the given name and data3 the
		// family name; only the first such row is used.
		Cursor c = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id=? AND mimetype=?",
				new String[] { String.valueOf(rawId), StructuredName.CONTENT_ITEM_TYPE });
		String name = null;
		if (c.moveToFirst()) {
			name = c.getString(0);
			if (TextUtils.isEmpty(name)) {
				// With no display name, the given and family names are joined: given "Ann" and no
				// family name gives "Ann " trimmed to "Ann".
				name = ((c.isNull(1) ? "" : c.getString(1)) + " " + (c.isNull(2) ? "" : c.getString(2))).trim();
			}
		}
		c.close();
		// A raw contact without a name row gets null in all three name columns.
		db.execSQL("UPDATE raw_contacts SET display_name=?, display_name_alt=?, sort_key=?, display_name_source=40"
				+ " WHERE _id=?", new Object[] { name, name, name, rawId });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (t.table == null) {
			throw new IllegalArgumentException("no update of " + uri);
		}
		// The ids are found through the view, so the caller's selection may use view columns such
		// as contact_id; with no selection at all, every row of the table matches.
		String where = "_id IN (SELECT _id FROM " + t.view + (TextUtils.isEmpty(and(t.selection, selection)) ? ""
				: " WHERE " + and(t.selection, selection)) + ")";
		int count = db.update(t.table, values, where, args(t, selectionArgs));
		if ("data".equals(t.table)) {
			// The changed rows are not tracked, so every raw contact that has any data row gets
			// its name worked out again.
			Cursor c = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data", null);
			while (c.moveToNext()) {
				updateName(c.getLong(0));
			}
			c.close();
		}
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		if (t.table == null) {
			throw new IllegalArgumentException("no delete of " + uri);
		}
		String where = "_id IN (SELECT _id FROM " + t.view + (TextUtils.isEmpty(and(t.selection, selection)) ? ""
				: " WHERE " + and(t.selection, selection)) + ")";
		int count;
		if ("contacts".equals(t.table)) {
			// The contact's data rows and raw contacts are deleted before the contacts rows, and
			// each statement repeats the same where clause, so each one gets the arguments again.
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN"
					+ " (SELECT _id FROM contacts WHERE " + where + "))", args(t, selectionArgs));
			db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts WHERE " + where + ")",
					args(t, selectionArgs));
			count = db.delete("contacts", where, args(t, selectionArgs));
		} else if ("raw_contacts".equals(t.table)) {
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")",
					args(t, selectionArgs));
			count = db.delete("raw_contacts", where, args(t, selectionArgs));
			// Contacts that no raw contact points to any more are deleted too.
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
		} else {
			count = db.delete(t.table, where, args(t, selectionArgs));
		}
		notifyChange(uri);
		return count;
	}

	/**
	 * The second argument is the observer to skip; with null, every registered observer is told.
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
