/*
 * Wraps a Conversation for one conversation list entry, optionally carrying the MessageItem it was
 * built from. The copy constructors take over an existing Conversation's state. Draft status is
 * reported only when setFromDraft(true) was called and the base conversation also has a draft.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class ConversationListMessage extends Conversation {

	private MessageItem _messageItem;
	@SuppressWarnings({"FieldCanBeLocal"})
	private boolean _fromDraft;

	public ConversationListMessage(Context context) {
		super(context);
	}

	public ConversationListMessage(Conversation oldConversation, MessageItem itm) {
		super(oldConversation);
		_messageItem = itm;
	}

	public ConversationListMessage(Conversation oldConversation) {
		super(oldConversation);
	}

	public ConversationListMessage(Context context, MessageItem messageItem) {
		super(context);
		_messageItem = messageItem;
	}

	public MessageItem getMessageItem(){
		return _messageItem;
	}

	/**
	 * _fromDraft starts false, so this returns false until setFromDraft(true) is called, even when
	 * the base conversation has a draft.
	 */
	@Override
	public boolean hasDraft() {
		return (_fromDraft && super.hasDraft());
	}

	public void setFromDraft(boolean hasDraft){
		_fromDraft = hasDraft;
	}
}
