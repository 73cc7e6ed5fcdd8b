package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.widget.CheckBox;

/**
 * The screen behind a contacts list adapter: it keeps which contacts are chosen.
 */
public interface AddContactsListener {

	/**
	 * The check box of contactSelected was clicked; its new state says whether the contact is
	 * chosen or dropped.
	 */
	void onContactSelected(CheckBox contactView, ContactsListItem contactSelected);

	boolean isContactSelected(long contactId);
}
