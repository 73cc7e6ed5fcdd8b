package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.ContactInfoCache;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A conversation participant known by its number or email address. Its name, person id and entry
 * label come from the phone's address book; a number that is not there is looked up in the app's
 * own tm_contacts table (server and group contacts). Contacts are cached by number, so
 * Contact.get returns the same object for the same number until the cache is invalidated.
 */
public class Contact implements IParticipant {

	private static final String TAG = "Contact";

	public static final String TYPE = "Contact";

	/**
	 * Where the contact comes from: the phone's address book (or nowhere), a server contact found
	 * by its mobile or by its email, or a member of a group.
	 */
	public enum ContactType {
		LOCAL_CONTACT, GROUP_CONTACT, SERVER_EMAIL_CONTACT, SERVER_MOBILE_CONTACT
	}

	public interface UpdateListener {
		public void onUpdate(Contact updated);
	}

	// Number of trailing digits two phone numbers must share to be taken as the same number.
	private static final int MIN_MATCH = 7;

	private static final String[] TM_CONTACTS_PROJECTION = {
		"first_name", "last_name", "mobile", "email", "display_name", "contact_type", "local_raw_id"
	};

	private static Context sContext;

	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ContactLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private String mNumber;
	private String mName;
	private String mDeviceType;
	private boolean mIsEmailDeviceType;
	private long mPersonId;
	private long mRecipientId;
	private long mServerId = -1;
	private ContactType mContactType = ContactType.LOCAL_CONTACT;
	private BitmapDrawable mAvatar;

	// A stale contact is loaded again by the next get.
	private boolean mIsStale;
	private boolean mQueryPending;

	private final HashSet<UpdateListener> mListeners = new HashSet<UpdateListener>();

	private Contact(String number) {
		mNumber = number;
		mName = "";
		mIsStale = true;
	}

	/**
	 * A detached copy: it shares the data of the given contact but is not cached and has no
	 * listeners, so it can be renamed without changing the cached contact.
	 */
	public Contact(Contact c) {
		synchronized (c) {
			mNumber = c.mNumber;
			mName = c.mName;
			mDeviceType = c.mDeviceType;
			mIsEmailDeviceType = c.mIsEmailDeviceType;
			mPersonId = c.mPersonId;
			mRecipientId = c.mRecipientId;
			mServerId = c.mServerId;
			mContactType = c.mContactType;
			mAvatar = c.mAvatar;
			mIsStale = false;
		}
	}

	public static void init(Context context) {
		sContext = context.getApplicationContext();
		if (ContactInfoCache.getInstance() == null) {
			ContactInfoCache.init(sContext);
		}
		ContactsCache.clear();
	}

	/**
	 * Returns the contact for the number, never null. A contact that is not loaded yet is loaded
	 * at once when canBlock is true; otherwise it is loaded in the background and its listeners
	 * are told when that is done, while the caller gets it with the number as its name.
	 */
	public static Contact get(String number, boolean canBlock) {
		if (number == null) {
			number = "";
		}
		Contact contact;
		synchronized (ContactsCache.class) {
			contact = ContactsCache.get(number);
			if (contact == null) {
				contact = new Contact(number);
				if (!TextUtils.isEmpty(number)) {
					ContactsCache.put(contact);
				}
			}
		}
		contact.loadIfStale(canBlock);
		return contact;
	}

	/**
	 * Like get with canBlock, and with withAvatar the contact's picture is loaded too when it has
	 * none yet.
	 */
	public static Contact getContactWithAvatarControl(String number, boolean withAvatar) {
		Contact contact = get(number, true);
		if (withAvatar && contact.getAvatar(null) == null) {
			updateContactAvatar(contact);
		}
		return contact;
	}

	/**
	 * The single participant shown for the short-code (EMG) conversations: named by the user's
	 * short-code name preference, with the first listed short code as its number. Not cached.
	 */
	public static Contact getEmgContact() {
		String defaultName = CommonUtils.getInstance(sContext).getShorCodeDefaultName(sContext);
		String name = PrefManager.getStringPref(sContext, R.string.pref_edit_short_code_key, defaultName);
		String[] shortCodes = sContext.getResources().getStringArray(R.array.ShortCodesList);
		Contact contact = new Contact(shortCodes.length > 0 ? shortCodes[0] : name);
		contact.mName = name;
		contact.mIsStale = false;
		return contact;
	}

	/**
	 * Marks every cached contact stale and drops the address book cache, so the next get of each
	 * number reads the address book and the contacts table again.
	 */
	public static void invalidateCache() {
		Log.d(TAG, "invalidateCache");
		ContactInfoCache cache = ContactInfoCache.getInstance();
		if (cache != null) {
			cache.invalidate();
		}
		synchronized (ContactsCache.class) {
			ContactsCache.markAllStale();
		}
	}

	/**
	 * Loads the contact's picture from the address book now, replacing any picture it had. A
	 * contact that is not in the address book gets none.
	 */
	public static void updateContactAvatar(Contact contact) {
		if (contact == null || sContext == null) {
			return;
		}
		long personId;
		synchronized (contact) {
			personId = contact.mPersonId;
		}
		BitmapDrawable avatar = null;
		if (personId > 0) {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, personId);
			InputStream in = null;
			try {
				in = Contacts.openContactPhotoInputStream(sContext.getContentResolver(), contactUri);
				if (in != null) {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						avatar = new BitmapDrawable(sContext.getResources(), bitmap);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to load the picture of contact " + personId, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						// nothing to do
					}
				}
			}
		}
		synchronized (contact) {
			contact.mAvatar = avatar;
		}
	}

	public synchronized void addListener(UpdateListener l) {
		mListeners.add(l);
	}

	public synchronized void removeListener(UpdateListener l) {
		mListeners.remove(l);
	}

	public synchronized String getNumber() {
		return mNumber;
	}

	/**
	 * Replaces the number with another form of the same number, e.g. one with a country code.
	 */
	public synchronized void setNumber(String number) {
		mNumber = number;
	}

	/**
	 * The name from the address book or the contacts table; the number when there is none.
	 */
	public synchronized String getName() {
		if (TextUtils.isEmpty(mName)) {
			return mNumber;
		}
		return mName;
	}

	public synchronized void setName(String name) {
		mName = name;
	}

	public synchronized long getRecipientId() {
		return mRecipientId;
	}

	/**
	 * The canonical address id under which the number appears in the threads' recipient ids.
	 */
	public synchronized void setRecipientId(long recipientId) {
		mRecipientId = recipientId;
	}

	/**
	 * The server's id of the contact (its local_raw_id in tm_contacts, without sign), or -1 when
	 * the number is no server contact.
	 */
	public synchronized long getServerId() {
		return mServerId;
	}

	public synchronized ContactType getContactType() {
		return mContactType;
	}

	/**
	 * The label of the contact's entry, e.g. "Mobile", "Work" or the email label.
	 */
	public synchronized String getDeviceType() {
		return mDeviceType;
	}

	public synchronized boolean isEmailDeviceType() {
		return mIsEmailDeviceType;
	}

	public synchronized boolean isEmail() {
		return Telephony.Mms.isEmailAddress(mNumber);
	}

	/**
	 * The address book contact, or null when the number is not in the address book.
	 */
	public synchronized Uri getUri() {
		if (mPersonId <= 0) {
			return null;
		}
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId);
	}

	@Override
	public synchronized boolean existsInDatabase() {
		return mPersonId > 0;
	}

	@Override
	public synchronized Drawable getAvatar(Drawable defaultValue) {
		return mAvatar != null ? mAvatar : defaultValue;
	}

	@Override
	public String getParticipantNumber() {
		return getNumber();
	}

	@Override
	public String getParticipantName() {
		return getName();
	}

	@Override
	public long getParticipantId() {
		return getRecipientId();
	}

	@Override
	public String getParticipantType() {
		return TYPE;
	}

	/**
	 * The address book contact id, 0 when the number is not in the address book.
	 */
	@Override
	public synchronized long getParticipantPersonId() {
		return mPersonId;
	}

	/**
	 * Two contacts are equal when they hold the same email address (case ignored) or the same
	 * phone number in any format that PhoneNumberUtils takes as the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Contact)) {
			return false;
		}
		return numbersMatch(getNumber(), ((Contact) obj).getNumber());
	}

	@Override
	public int hashCode() {
		return getMatchKey(getNumber()).hashCode();
	}

	@Override
	public synchronized String toString() {
		return String.format("{ number=%s, name=%s, person_id=%d, recipient_id=%d, type=%s }",
				mNumber, mName, mPersonId, mRecipientId, mContactType);
	}

	private void loadIfStale(boolean canBlock) {
		synchronized (this) {
			if (!mIsStale || TextUtils.isEmpty(mNumber) || sContext == null) {
				return;
			}
			if (!canBlock) {
				if (!mQueryPending) {
					mQueryPending = true;
					sLoader.execute(new Runnable() {
						@Override
						public void run() {
							load();
						}
					});
				}
				return;
			}
		}
		load();
	}

	/**
	 * Reads the contact from the address book and the contacts table, then tells the listeners
	 * when anything they show has changed.
	 */
	private void load() {
		String number = getNumber();
		ContactInfoCache.CacheEntry entry = ContactInfoCache.getInstance().getContactInfo(number);
		TmContactRow row = queryTmContact(number);

		boolean isEmail = Telephony.Mms.isEmailAddress(number);
		String name;
		String deviceType;
		ContactType type;
		if (entry.existsInDatabase()) {
			name = entry.name;
			deviceType = entry.phoneLabel;
			type = ContactType.LOCAL_CONTACT;
		} else if (row != null) {
			name = row.name;
			deviceType = null;
			if (row.contactType == 3) {
				type = ContactType.GROUP_CONTACT;
			} else {
				type = row.matchedEmail ? ContactType.SERVER_EMAIL_CONTACT : ContactType.SERVER_MOBILE_CONTACT;
			}
		} else {
			name = "";
			deviceType = null;
			type = ContactType.LOCAL_CONTACT;
		}
		if (deviceType == null) {
			deviceType = sContext.getString(isEmail
					? R.string.email_base_contact_details_activity
					: R.string.mobile_base_contact_details_activity);
		}

		HashSet<UpdateListener> toNotify = null;
		synchronized (this) {
			boolean changed = !TextUtils.equals(mName, name) || mPersonId != entry.personId
					|| mContactType != type;
			mName = name == null ? "" : name;
			mPersonId = entry.personId;
			mDeviceType = deviceType;
			mIsEmailDeviceType = isEmail;
			mContactType = type;
			mServerId = row == null ? -1 : row.serverId;
			if (mPersonId <= 0) {
				mAvatar = null;
			}
			mIsStale = false;
			mQueryPending = false;
			if (changed && !mListeners.isEmpty()) {
				toNotify = new HashSet<UpdateListener>(mListeners);
			}
		}
		if (toNotify != null) {
			for (UpdateListener l : toNotify) {
				l.onUpdate(this);
			}
		}
	}

	private static class TmContactRow {
		String name;
		int contactType;
		long serverId;
		boolean matchedEmail;
	}

	/**
	 * Finds the number among the server (type 1) and group (type 3) rows of tm_contacts. Server
	 * rows win over group rows. An email is matched without case against the email column; a
	 * phone number against the mobile column, first narrowed by its last digits and then compared
	 * with PhoneNumberUtils.
	 */
	private static TmContactRow queryTmContact(String number) {
		boolean isEmail = Telephony.Mms.isEmailAddress(number);
		String selection;
		String[] selectionArgs;
		if (isEmail) {
			selection = "(contact_type=1 OR contact_type=3) AND lower(email) = ?";
			selectionArgs = new String[] { number.trim().toLowerCase() };
		} else {
			String digits = PhoneNumberUtils.stripSeparators(number);
			if (TextUtils.isEmpty(digits)) {
				return null;
			}
			String end = digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits;
			selection = "(contact_type=1 OR contact_type=3) AND mobile LIKE ?";
			selectionArgs = new String[] { "%" + end };
		}

		Cursor c = null;
		try {
			c = SqliteWrapper.query(sContext, sContext.getContentResolver(),
					TMAppContentProvider.TM_CONTACTS_CONTENT_URI, TM_CONTACTS_PROJECTION,
					selection, selectionArgs, "contact_type ASC");
			if (c == null) {
				return null;
			}
			while (c.moveToNext()) {
				if (!isEmail && !PhoneNumberUtils.compare(number, c.getString(2))) {
					continue;
				}
				TmContactRow row = new TmContactRow();
				row.contactType = c.getInt(5);
				String displayName = c.getString(4);
				if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(displayName.trim())) {
					String first = c.getString(0);
					String last = c.getString(1);
					displayName = ((first == null ? "" : first) + " " + (last == null ? "" : last));
				}
				row.name = displayName.trim();
				long rawId = c.getLong(6);
				if (row.contactType == 1) {
					row.serverId = Math.abs(rawId);
				} else {
					row.serverId = rawId;
				}
				row.matchedEmail = isEmail;
				return row;
			}
		} catch (Exception e) {
			Log.e(TAG, "tm_contacts lookup failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	static boolean numbersMatch(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		boolean aIsEmail = Telephony.Mms.isEmailAddress(a);
		boolean bIsEmail = Telephony.Mms.isEmailAddress(b);
		if (aIsEmail || bIsEmail) {
			return aIsEmail && bIsEmail && a.trim().equalsIgnoreCase(b.trim());
		}
		if (a.equals(b)) {
			return true;
		}
		return PhoneNumberUtils.compare(a, b);
	}

	/**
	 * The part of a number that every matching form of it shares: the lower-case address of an
	 * email, otherwise the last MIN_MATCH digits.
	 */
	private static String getMatchKey(String number) {
		if (number == null) {
			return "";
		}
		if (Telephony.Mms.isEmailAddress(number)) {
			return number.trim().toLowerCase();
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char ch = number.charAt(i);
			if (Character.isDigit(ch)) {
				digits.append(ch);
			}
		}
		if (digits.length() == 0) {
			// Alphanumeric senders are matched as they are.
			return number.trim().toLowerCase();
		}
		return digits.length() > MIN_MATCH ? digits.substring(digits.length() - MIN_MATCH) : digits.toString();
	}

	/**
	 * The cached contacts, bucketed by match key. Callers hold the class lock.
	 */
	private static class ContactsCache {
		private static final HashMap<String, ArrayList<Contact>> sContacts = new HashMap<String, ArrayList<Contact>>();

		static Contact get(String number) {
			ArrayList<Contact> bucket = sContacts.get(getMatchKey(number));
			if (bucket != null) {
				for (Contact c : bucket) {
					if (numbersMatch(number, c.getNumber())) {
						return c;
					}
				}
			}
			return null;
		}

		static void put(Contact contact) {
			String key = getMatchKey(contact.getNumber());
			ArrayList<Contact> bucket = sContacts.get(key);
			if (bucket == null) {
				bucket = new ArrayList<Contact>();
				sContacts.put(key, bucket);
			}
			bucket.add(contact);
		}

		static void markAllStale() {
			for (ArrayList<Contact> bucket : sContacts.values()) {
				for (Contact c : bucket) {
					synchronized (c) {
						c.mIsStale = true;
					}
				}
			}
		}

		static void clear() {
			synchronized (ContactsCache.class) {
				sContacts.clear();
			}
		}
	}
}
