package com.tm.mms.TeleMessageClientApp.data.splitmsg;

import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

import java.util.ArrayList;

/**
 * The message item of the part of a split SMS that the list shows for the whole message: it
 * carries the joined body and the SMS ids of all parts.
 */
public class SplitMessageItem extends MessageItem {

	private ArrayList<Long> _messagesId = new ArrayList<Long>();

	public SplitMessageItem(MessageItem msgItem) {
		super(msgItem);

		// Looked up once; without a stored split message the item stays as the single part.
		SplitMgObj splitMgObj = SplitMsgStorage.getInstance().getSplitMsgObjByIds(msgItem.getThreadId(),
				msgItem.getMessageId(), msgItem.getmContext());
		if (splitMgObj != null) {
			mBody = splitMgObj.getMsgBody();
			_messagesId.addAll(splitMgObj.getMessagesIds());
		} else {
			_messagesId.add(msgItem.getMessageId());
		}
	}

	/**
	 * The SMS ids of the parts, first part first.
	 */
	public ArrayList<Long> getMessagesId() {
		return _messagesId;
	}
}
