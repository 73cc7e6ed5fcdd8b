package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.view.View;

/**
 * A screen that makes a named list of recipients, a group or a broadcast.
 */
public interface CreateListInterface {

	/**
	 * Called whenever the name or the members change, to decide whether the list may be made.
	 */
	void updateOkButtonState();

	/**
	 * Opens the contact picker for more members.
	 */
	void addContacts(View v);

	/**
	 * The hint of the list name field.
	 */
	String getHintString();

	/**
	 * The title of the screen.
	 */
	String getStringTitle();
}
