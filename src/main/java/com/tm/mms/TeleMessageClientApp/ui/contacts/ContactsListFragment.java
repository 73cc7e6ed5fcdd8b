package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.CursorLoader;

/**
 * The device's own contacts, one row per phone number or email, read from the contacts
 * provider's data rows. The search string and the numbers to exclude come from the hosting
 * activity.
 */
public class ContactsListFragment extends ContactsFragmentBase {

	@Override
	protected CursorLoader getFirstQuery() {
		return getPhonesCursorLoader();
	}
}
