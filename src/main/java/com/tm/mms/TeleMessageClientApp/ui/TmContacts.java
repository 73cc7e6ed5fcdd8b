package com.tm.mms.TeleMessageClientApp.ui;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.ServerContactUtils;
import com.tm.mms.TeleMessageClientApp.data.TMContactObject;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The Class TmContacts.
 */
public class TmContacts {
    
    /** The _instance. */
    private static TmContacts _instance = null;
    
    /** The _tm contacts id. */
    private HashSet<Long> _tmContactsId = new HashSet<Long>();
    
    /** The _local tm contacts id. */
    private Set<Long> _localTmContactsId = new HashSet<Long>();
    
    /** The _local tm contacts raw id. */
    private Set<Long> _localTmContactsRawId = new HashSet<Long>();
    
    /** The context. */
    private Context context = null;
    
    /** The Constant TAG. */
    private static final String TAG = "TmContacts";
    /**
     * key = 3 digits from the end of phone number.
     * value = list of phone numbers that ends with the key
     */
    private HashMap<Integer, ArrayList<String>> _tmPhonesBySuffix = new HashMap<Integer, ArrayList<String>>();
    
    /**
     * Instantiates a new tm contacts.
     *
     * @param context the context
     */
    private TmContacts(Context context) {
	// Builds every cache in one pass over the contact_type = 2 rows; the sets reflect the provider
	// only as of construction, until reset() forces a rebuild.
	this.context = context;
	Cursor tmContacts = getTMcontacts();

	while (tmContacts.moveToNext()) {
	    String phone = tmContacts.getString(tmContacts
		    .getColumnIndex("mobile"));
	    // Numbers of three characters or fewer and email addresses stay out of the suffix index,
	    // but their ids below are still recorded.
	    if (phone.length() > 3 && !UriDeclarationsMsg.TMMms.isEmailAddress(phone)) {
		// The bucket key is the last three characters as an integer, e.g. "+972541234067" goes
		// under 67 and "+15551234567" under 567.
		String subString = phone.substring(phone.length() - 3);
		if (NumberUtils.isNumber(subString) && phone.length() > 3) {

		    // NumberUtils.isNumber also accepts forms like "1.5" that Integer.valueOf rejects; the
		    // catch skips such numbers instead of aborting the load.
		    try {
			Integer subPhone = Integer.valueOf(subString);
			ArrayList<String> list;

			if (_tmPhonesBySuffix.containsKey(subPhone)) {
			    list = _tmPhonesBySuffix.get(subPhone);
			} else {
			    list = new ArrayList<String>();
			    _tmPhonesBySuffix.put(subPhone, list);
			}
			list.add(phone);
		    } catch (NumberFormatException e) {
			Log.d(TAG, "failed to cast to number ; phone =" + phone, e);
		    }
		}
	    }
	    _tmContactsId.add(tmContacts.getLong(tmContacts
		    .getColumnIndex("_id")));

	    // Column pairing: _localTmContactsId receives local_raw_id and _localTmContactsRawId
	    // receives local_data_id.
	    _localTmContactsId.add(tmContacts.getLong(tmContacts
		    .getColumnIndex("local_raw_id")));
	    _localTmContactsRawId.add(tmContacts.getLong(tmContacts
		    .getColumnIndex("local_data_id")));
	}
	if (tmContacts != null) {
	    tmContacts.close();
	}

    }

    /**
     * Reset.
     */
    public synchronized static void reset() {
        // Only drops the reference; the next getInstance call re-queries the provider and rebuilds
        // all caches.
        if (_instance != null) {
            _instance = null;
        }
    }

    /**
     * Gets the single instance of TmContacts.
     *
     * @param context the context
     * @return single instance of TmContacts
     */
    public synchronized static TmContacts getInstance(Context context) {
        // The context given on the first call after a reset is kept for all later provider access.
        if (_instance == null) {
            _instance = new TmContacts(context);
        }

        return _instance;
    }

    /**
     * Gets the tmcontacts.
     *
     * @return the tmcontacts
     */
    private Cursor getTMcontacts() {

	String where = "contact_type = 2";

	ContentResolver cr = context.getContentResolver();
	return cr
		.query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI,
			new String[] { "mobile",
				"_id",
				"local_raw_id",
				"local_data_id" }, where, null,
			null);

    }

    /**
     * Contains.
     *
     * @param phone the phone
     * @return true, if successful
     */
    public boolean contains(String phone) {
	String phoneFilter = phone;
	// Inputs shorter than three characters, or that look like email addresses, never match.
	if (phone.length() < 3 || UriDeclarationsMsg.TMMms.isEmailAddress(phone))
	    return false;
	String subString = phone.substring(phone.length() - 3);
	boolean res = false;
	// Only the bucket for the last three digits is scanned; PhoneNumberUtils.compare then lets
	// differently formatted forms of the same number match.
	if (NumberUtils.isNumber(subString) && !phone.contains(".")) {
	    Integer subPhone = Integer.valueOf(subString);
	    if (_tmPhonesBySuffix.containsKey(subPhone)) {
		ArrayList<String> list = _tmPhonesBySuffix.get(subPhone);

		for (String string : list) {
		    if (PhoneNumberUtils.compare(string, phoneFilter)) {
			res = true;
			break;
		    }
		}
	    }
	}

	return res;
    }

    /**
     * Checks if is contains.
     *
     * @param contactId the contact id
     * @return true, if is contains
     */
    public boolean contains(long contactId) {
	return _tmContactsId.contains(contactId);
    }

    /**
     * Checks if is contacts id contains.
     *
     * @param contactId the contact id
     * @return true, if is contacts id contains
     */
    public boolean isContactsIdContains(long contactId) {
	return _localTmContactsId.contains(contactId);
    }

    /**
     * Checks if is raw id contains.
     *
     * @param contactId the contact id
     * @return true, if is raw id contains
     */
    public boolean isRawIdContains(long contactId) {
	return _localTmContactsRawId.contains(contactId);
    }

    /**
     * Gets the local contacts ids.
     *
     * @return the local contacts ids
     */
    public Set<Long> getLocalContactsIds() {
	// Returns the live internal set, so changes by the caller alter this cache.
	return _localTmContactsId;
    }

    /**
     * Gets the local contacts raw ids.
     *
     * @return the local contacts raw ids
     */
    public Set<Long> getLocalContactsRawIds() {
	return _localTmContactsRawId;
    }

    /**
     * Gets the local tm contacts phone.
     *
     * @param context the context
     * @return the local tm contacts phone
     */
    public static ArrayList<String> getLocalTmContactsPhone(
	    Context context) {
	// Static and uncached: reads the provider on every call, independent of the singleton.
	ArrayList<String> tmList = new ArrayList<String>();
	ContentResolver cr = context.getContentResolver();
	Cursor c = cr.query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null,
		"contact_type = 2", null, null);
	if (c != null) {
	    while (c.moveToNext()) {
		String phone = c.getString(c
			.getColumnIndex("mobile"));
		tmList.add(phone);
	    }
	    c.close();
	}

	return tmList;
    }

    /**
     * Sync tele message contacts to phone book.
     *
     * @param contactsWithTelemessageFromServer the contacts with telemessage from server
     */
    public void syncTeleMessageContactsToPhoneBook(HashSet<String> contactsWithTelemessageFromServer) {

	// Key is the mobile string, value the stored local_data_id; a later row with the same mobile
	// overwrites an earlier one.
	HashMap<String, Long> tmContacts = getTMContactsMap();
	Set<String> contactsWithTmFromNativeList = tmContacts.keySet();

	String accountName = context.getString(R.string.account_name);
	String accountType = context.getString(R.string.account_type);

	// delete contacts that have been removed from server side
	for (String phone : contactsWithTmFromNativeList) {
	    // Removal uses exact string equality against the server set, while writeListToTMTable
	    // matches loosely with PhoneNumberUtils.compare.
	    boolean doesContactExistInServer = contactsWithTelemessageFromServer.contains(phone);

	    if (!doesContactExistInServer) {
		TmContacts.deleteContactFromContactsTable(phone);
		Long raw_id = findAccountRawContactId(phone, accountName, accountType);
		// The id passed as raw_id is the app account's raw contact whose SYNC1 holds this phone.
		TmContacts.deleteContactsFromLocalDB(context, raw_id, accountName, accountType, false);
	    }
	}

	// Runs after the deletions; neither step updates the in-memory suffix index that contains()
	// reads.
	writeListToTMTable(contactsWithTelemessageFromServer);
    }

    /**
     * Write list to tm table.
     *
     * @param contactsWithTelemessageFromServer the contacts with telemessage from server
     */
    public void writeListToTMTable(HashSet<String> contactsWithTelemessageFromServer) {
	Cursor cursor;
	String accountName = context.getString(R.string.account_name);
	String accountType = context.getString(R.string.account_type);

	// Loose duplicates are collapsed first, so one person is not inserted twice under differently
	// formatted numbers.
	ArrayList<String> phonesFromServer = removeDuplicatePhoneNumbers(contactsWithTelemessageFromServer);

	Uri addContactUri = ContactsContract.RawContacts.CONTENT_URI;
	ArrayList<TMContactObject> contactsToStore = new ArrayList<TMContactObject>();
	long res = -1;

	for (String phone : phonesFromServer) {

	    // Numbers already present in the cache are skipped entirely.
	    boolean isFound = contains(phone);

	    if (!isFound) {

		// Native lookup is by exact NUMBER text, so a differently formatted phone-book entry is
		// not found; only the first matching row is used.
		cursor = SqliteWrapper.query(context, context.getContentResolver(),
			Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.RAW_CONTACT_ID,
				Phone.CONTACT_ID, Phone._ID },
			Phone.NUMBER + "=?", new String[] { phone }, null);

		if (cursor != null) {
		    android.util.Log.d("tmessages", "cursor.getCount()" + cursor.getCount());
		    if (cursor.moveToNext()) {

			Long rawId = cursor.getLong(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
			Long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));

			Cursor c = SqliteWrapper.query(context,
				context.getContentResolver(),
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + "=" + rawId + " AND "
				+ ContactsContract.Data.MIMETYPE + "='"
				+ StructuredName.CONTENT_ITEM_TYPE + "'", null, null);

			if (c != null) {
			    android.util.Log
			    .d("tmessages", "cursor.getCount()" + c.getCount());
			    // Only contacts with a structured-name row are stored; the others are skipped
			    // without a log entry.
			    if (c.moveToNext()) {
				// From here on, phone is the number as written in the native contact, not the
				// server's form.
				phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				android.util.Log.d("tmessages", "phone" + phone);
				Long dataId = cursor.getLong(cursor.getColumnIndex(Phone._ID));
				String first_name = c.getString(
					c.getColumnIndex(StructuredName.GIVEN_NAME));
				String last_name = c.getString(
					c.getColumnIndex(StructuredName.FAMILY_NAME));
				String display_name = c.getString(c
					.getColumnIndex(StructuredName.DISPLAY_NAME));

				android.util.Log.d("tmessages", " first_name = "
					+ first_name + " last_name = " + last_name
					+ "contactId = " + contactId + " display_name =" + display_name
					+ " rawId = " + rawId + "phone = " + phone);
				// Null name parts become empty strings, so the length checks below and the stored
				// object never see null.
				if (first_name == null) {
				    first_name = "";
				}

				if (last_name == null) {
				    last_name = "";
				}

				if (display_name == null) {
				    display_name = "";
				}

				// adding to list for telemessages db
				TMContactObject contact = new TMContactObject(first_name, last_name, phone, "");
				contact.setLocalContactDataId(dataId);
				contact.setLocalContactRawId(rawId);
				contactsToStore.add(contact);

				// adding to phone's contact book
				if (first_name.length() > 0 || last_name.length() > 0) {

					// Phone-book entries are created only when a given or family name exists,
					// though the contact was already added to contactsToStore.
					ArrayList<ContentProviderOperation> query
					= new ArrayList<ContentProviderOperation>();

					// Operation 0 inserts the raw contact in the app's account; SYNC1 keeps the
					// phone and SYNC2 the native contact id.
					Builder builder = ContentProviderOperation.newInsert(addContactUri);
					builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
						accountName);
					builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
						accountType);
					builder.withValue(ContactsContract.RawContacts.SYNC1, phone);
					builder.withValue(ContactsContract.RawContacts.SYNC2, contactId);
					query.add(builder.build());

					builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
					// Back reference 0 fills RAW_CONTACT_ID with the id produced by operation 0,
					// so the three inserts must stay in this order.
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						0);

					builder.withValue(ContactsContract.Data.MIMETYPE,
						StructuredName.CONTENT_ITEM_TYPE);

					builder.withValue(StructuredName.GIVEN_NAME, first_name);
					builder.withValue(StructuredName.FAMILY_NAME, last_name);
					builder.withValue(StructuredName.DISPLAY_NAME, display_name);
					query.add(builder.build());

					builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
					builder.withValue(ContactsContract.Data.MIMETYPE,
							context.getString(R.string.mimetype_android_profile));
					builder.withValue(ContactsContract.Data.DATA1, phone);
					builder.withValue(ContactsContract.Data.DATA2, "TeleMessage Profile");
					builder.withValue(ContactsContract.Data.DATA3,
							"Message " + phone);
					builder.withValue(ContactsContract.Data.DATA4, contactId);

					query.add(builder.build());

					res = -1;
					try {
					    // Without WRITE_CONTACTS the batch is not applied and nothing reaches the
					    // phone book.
					    boolean hasWriteAccess = ActivityCompat.checkSelfPermission(context,
						    Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
					    if (hasWriteAccess) {

						ContentResolver cr = context.getContentResolver();
						ContentProviderResult[] cpResults = cr.applyBatch(
							android.provider.ContactsContract.AUTHORITY, query);

						// The first result is the raw contact insert; its URI ends in the new id,
						// e.g. ".../raw_contacts/42" gives 42.
						Uri resultUri = cpResults[0].uri;
						String pathSegment = resultUri.getLastPathSegment();
						res = Long.parseLong(pathSegment);

					    }
					} catch (Exception e) {
					    android.util.Log.e("tmessages", "Exception", e);
					}

					if (res <= 0) {
					    android.util.Log.e("tmessages",
						    "failed to add account. res = " + res);
					}
				    }
			    }
			    c.close();
			}
		    }

		    cursor.close();
		}
	    }
	}

	// All collected contacts go to the app table in one bulk insert after the loop, including
	// those that got no phone-book entry.
	writeContactsToDB(contactsToStore);
    }

    /**
     * Write contacts to db.
     *
     * @param contacts the contacts
     */
    private synchronized void writeContactsToDB(ArrayList<TMContactObject> contacts) {

	ArrayList<ContentValues> list = new ArrayList<ContentValues>();

	for (TMContactObject tmContactObject : contacts) {
	    ServerContactUtils.convertLocalToValue(tmContactObject, list);
	}

	ServerContactUtils.bulkInsertForLocalContacts(context, list);

    }

    private Long findAccountRawContactId(String phone, String accountName, String accountType) {
	Long rawId = null;
	try {
	    Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
		    new String[] { RawContacts._ID },
		    RawContacts.SYNC1 + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND "
		    + RawContacts.ACCOUNT_TYPE + "=?",
		    new String[] { phone, accountName, accountType }, null);
	    if (c != null) {
		if (c.moveToNext()) {
		    rawId = c.getLong(0);
		}
		c.close();
	    }
	} catch (Exception e) {
	    Log.e("tmessages", "findAccountRawContactId", e);
	}
	return rawId;
    }

    /**
     * Gets the tM contacts map. key = phone
     * value = local_data_id
     * @return the tM contacts map
     */
    private HashMap<String, Long> getTMContactsMap() {
	HashMap<String, Long> tmContacts = new HashMap<String, Long>();

	ContentResolver cr = context.getContentResolver();
	Cursor c = cr.query(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, null,
		"contact_type = 2", null, null);
	if (c != null) {
	    while (c.moveToNext()) {
		String phone = c.getString(c
			.getColumnIndex("mobile"));

		Long rawId = c.getLong(c
			.getColumnIndex("local_data_id"));

		tmContacts.put(phone, rawId);
	    }
	    c.close();
	}

	return tmContacts;
    }

    /**
     * Delete contact from contacts table.
     *
     * @param phone the phone
     * @return true, if successful
     */
    public static boolean deleteContactFromContactsTable(String phone) {
	// A null phone leaves only the type filter, deleting every contact_type = 2 row.
	String where = "contact_type = 2";
	String[] whereArgs = null;

	if (phone != null) {
	    where += " AND mobile LIKE ?";
	    // LIKE treats % and _ in the phone as wildcards, so one call may remove more than one row.
	    whereArgs = new String[] { phone };
	}
	// Uses the application context, so it works from static callers with no Activity at hand.
	Context context = TeleMessageApp.getTeleMessageAppContext();

	int deleted = SqliteWrapper.deleteFixed(context,
		context.getContentResolver(),
		TMAppContentProvider.TM_CONTACTS_CONTENT_URI, where, whereArgs);

	return (deleted > 0);

    }

    /**
     * Delete contacts from local db.
     *
     * @param context the context
     * @param raw_id the raw_id
     * @param accountName the account name
     * @param accountType the account type
     * @param deleteAll the delete all
     */
    public static void deleteContactsFromLocalDB(Context context, Long raw_id,
	    String accountName, String accountType, boolean deleteAll) {

	try {

	    // CALLER_IS_SYNCADAPTER makes the provider remove rows outright instead of only flagging
	    // them deleted; the account parameters limit the delete to the app's account.
	    Uri uri = RawContacts.CONTENT_URI.buildUpon()
		    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
		    .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
		    .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
		    .build();
	    String id = null;

	    // With deleteAll the selection stays null and every raw contact of that account is
	    // removed.
	    if (!deleteAll) {
		id = RawContacts._ID + " = " + raw_id;
	    }

	    int value = SqliteWrapper.delete(context, context.getContentResolver(),
		    uri, id, null);
	    Log.d("tmessages", " delete;count = " + value  + " raw_id = " + raw_id);

	} catch (Exception e) {
	    // Failures are logged and swallowed, so callers get no signal that nothing was deleted.
	    Log.e("tmessages", "deleteContactFromPhoneBook", e);
	}
    }

    /**
     * Remove duplicate phone numbers.
     *
     * @param contactsWithTelemessageFromServer the contacts with telemessage from server
     * @return the array list
     */
    private ArrayList<String> removeDuplicatePhoneNumbers(
	    HashSet<String> contactsWithTelemessageFromServer) {
	ArrayList<String> result = new ArrayList<String>();

	// Quadratic loose-compare scan; HashSet iteration order is unspecified, so which formatting of
	// a duplicate survives is not fixed.
	for (String contact : contactsWithTelemessageFromServer) {

	    if (!doesPhoneExistInArrayList(result, contact)) {
		result.add(contact);
	    }
	}

	return result;
    }

    /**
     * Does phone exist in array list.
     *
     * @param result the result
     * @param contact the contact
     * @return true, if successful
     */
    private boolean doesPhoneExistInArrayList(ArrayList<String> result, String contact) {

	for (String phone : result) {
	    if (PhoneNumberUtils.compare(phone, contact)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Does phone exist in hash map.
     *
     * @param phone the phone
     * @param contacts the contacts
     * @return true, if successful
     */
    @SuppressWarnings("rawtypes")
    private boolean doesPhoneExistInHashMap(String phone, HashMap<String, Long> contacts) {

	// Linear scan with loose PhoneNumberUtils.compare over every key, not a direct HashMap lookup.
	Iterator<Map.Entry<String, Long>> it = contacts.entrySet().iterator();

	while (it.hasNext()) {

	    Map.Entry pair = (Map.Entry) it.next();
	    if (PhoneNumberUtils.compare(phone, (String) pair.getKey())) {
		return true;
	    }

	}

	return false;

    }
}
