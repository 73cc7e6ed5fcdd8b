package com.tm.mms.TeleMessageClientApp.server.network.requests;

import com.tm.mms.TeleMessageClientApp.data.ConversationGroup;

/**
 * The screen that creates a group, as CreateGroupRequestListener drives it while the create
 * request runs.
 */
public interface ICreateGroup {

	void displayProgressDialog(String title, String msg);

	void removeProgressDialog();

	/**
	 * Called with the created group's conversation once the group is stored.
	 */
	void finishTask(ConversationGroup conversation);
}
