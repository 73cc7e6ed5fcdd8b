package com.tm.mms.TeleMessageClientApp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Log;

import java.util.HashMap;

/**
 * Caches what the phone's address book holds for a number or an email address: the contact id,
 * display name, photo id and the label of the matching entry. Entries stay until invalidate() is
 * called; a lookup that found nothing is cached as well, so unknown senders are not queried again.
 */
public class ContactInfoCache {

	private static final String TAG = "ContactInfoCache";

	private static final String[] PHONE_LOOKUP_PROJECTION = {
		PhoneLookup._ID,
		PhoneLookup.DISPLAY_NAME,
		PhoneLookup.TYPE,
		PhoneLookup.LABEL,
		PhoneLookup.PHOTO_ID
	};

	private static final String[] EMAIL_LOOKUP_PROJECTION = {
		Email.CONTACT_ID,
		Contacts.DISPLAY_NAME,
		Email.TYPE,
		Email.LABEL,
		Contacts.PHOTO_ID
	};

	// Column positions, shared by both projections.
	private static final int COLUMN_CONTACT_ID = 0;
	private static final int COLUMN_NAME = 1;
	private static final int COLUMN_TYPE = 2;
	private static final int COLUMN_LABEL = 3;
	private static final int COLUMN_PHOTO_ID = 4;

	private static ContactInfoCache sInstance;

	private final Context mContext;

	/**
	 * Keyed by the lower-case address for emails and by the number without separators otherwise.
	 */
	private final HashMap<String, CacheEntry> mCache = new HashMap<String, CacheEntry>();

	/**
	 * Counts invalidate() calls; guarded by mCache.
	 */
	private int mGeneration;

	/**
	 * One address book entry. A lookup that found nothing gives an entry with personId 0 and no
	 * name.
	 */
	public static class CacheEntry {
		public long personId;
		public String name;
		public String phoneLabel;
		public long photoId;
		public boolean isEmail;

		public boolean existsInDatabase() {
			return personId > 0;
		}
	}

	private ContactInfoCache(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new ContactInfoCache(context.getApplicationContext());
	}

	public static ContactInfoCache getInstance() {
		return sInstance;
	}

	/**
	 * Returns the cached entry for the address, looking it up in the address book first when it
	 * is not cached. Never returns null.
	 */
	public CacheEntry getContactInfo(String address) {
		String key = getKey(address);
		int generation;
		synchronized (mCache) {
			CacheEntry entry = mCache.get(key);
			if (entry != null) {
				return entry;
			}
			generation = mGeneration;
		}
		// The query runs outside the lock; two threads asking for the same address at once both
		// query, and the later result wins.
		CacheEntry entry = queryContactInfo(address);
		synchronized (mCache) {
			if (generation == mGeneration) {
				mCache.put(key, entry);
			}
		}
		return entry;
	}

	/**
	 * Drops every cached entry, so the next lookups read the address book again.
	 */
	public void invalidate() {
		synchronized (mCache) {
			mCache.clear();
			mGeneration++;
		}
	}

	private static String getKey(String address) {
		if (address == null) {
			return "";
		}
		if (Telephony.Mms.isEmailAddress(address)) {
			return address.trim().toLowerCase();
		}
		return PhoneNumberUtils.stripSeparators(address);
	}

	private CacheEntry queryContactInfo(String address) {
		CacheEntry entry = new CacheEntry();
		if (TextUtils.isEmpty(address)) {
			return entry;
		}
		entry.isEmail = Telephony.Mms.isEmailAddress(address);

		Uri uri;
		String[] projection;
		if (entry.isEmail) {
			uri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(address.trim()));
			projection = EMAIL_LOOKUP_PROJECTION;
		} else {
			uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			projection = PHONE_LOOKUP_PROJECTION;
		}

		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				entry.personId = cursor.getLong(COLUMN_CONTACT_ID);
				entry.name = cursor.getString(COLUMN_NAME);
				entry.photoId = cursor.getLong(COLUMN_PHOTO_ID);
				int type = cursor.getInt(COLUMN_TYPE);
				String label = cursor.getString(COLUMN_LABEL);
				CharSequence typeLabel = entry.isEmail
						? Email.getTypeLabel(mContext.getResources(), type, label)
						: Phone.getTypeLabel(mContext.getResources(), type, label);
				entry.phoneLabel = typeLabel != null ? typeLabel.toString() : null;
			}
		} catch (SecurityException e) {
			// Without the contacts permission every address counts as unknown.
			Log.w(TAG, "no permission to read contacts");
		} catch (Exception e) {
			Log.e(TAG, "address book lookup failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entry;
	}
}
