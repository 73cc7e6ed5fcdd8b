package com.tm.mms.TeleMessageClientApp.utils;

import android.content.Context;
import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;

import java.util.HashMap;

/**
 * Remembers, per phone number, whether the number is a server contact and whether that contact
 * has the app. Lookups read the contacts table once per number; the sibling sync clears the cache
 * whenever it rewrites the table.
 */
public class ServerContactsCache {

	/**
	 * Numbers looked up so far. A number that is not a server contact maps to null.
	 */
	private static final HashMap<String, ServerContactDetails> sCache = new HashMap<String, ServerContactDetails>();

	public static class ServerContactDetails {
		private final boolean mHasTmApp;

		ServerContactDetails(boolean hasTmApp) {
			mHasTmApp = hasTmApp;
		}

		public boolean isHasTmApp() {
			return mHasTmApp;
		}
	}

	/**
	 * Returns the details of the server contact with this mobile number, or null when there is
	 * none. A stored number in another form matches by its ending, as in the message status table.
	 */
	public static ServerContactDetails getServerContactFromCache(String number, Context context) {
		synchronized (sCache) {
			if (sCache.containsKey(number)) {
				return sCache.get(number);
			}
		}

		ServerContactDetails details = null;
		String selection = "contact_type = 1 AND (mobile = ? OR mobile LIKE ?)";
		String[] selectionArgs = { number, "%" + CommonUtils.subPhoneNumber(number) };
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
				TMAppContentProvider.TM_CONTACTS_CONTENT_URI, new String[] { "contact_has_application" },
				selection, selectionArgs, null);
		if (c != null) {
			try {
				// Any matching row with the app marks the contact as having it.
				boolean hasTmApp = false;
				while (c.moveToNext()) {
					hasTmApp |= c.getInt(0) == 1;
				}
				if (c.getCount() > 0) {
					details = new ServerContactDetails(hasTmApp);
				}
			} finally {
				c.close();
			}
		}

		synchronized (sCache) {
			sCache.put(number, details);
		}
		return details;
	}

	public static void clearServerContactsCache() {
		synchronized (sCache) {
			sCache.clear();
		}
	}
}
