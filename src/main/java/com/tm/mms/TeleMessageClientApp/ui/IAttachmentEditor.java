package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Handler;

import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

/**
 * The view of the compose screen that shows the attachment of the message being written.
 */
public interface IAttachmentEditor {
	/**
	 * Shows the attachment of msg, or nothing when it has none.
	 */
	void update(WorkingMessage msg);

	/**
	 * The handler the editor sends its actions to, e.g. removing the attachment.
	 */
	void setHandler(Handler handler);

	void setCanSend(boolean canSend);

	void hideView();
}
