/*
 * A conversation-list entry for one CMAS message, built from an existing conversation. It keeps
 * the message's own id, shows a fixed snippet from resources, and reports a negated id in place of
 * the inherited message-or-thread id.
 */
package com.tm.mms.TeleMessageClientApp.data;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.MessageItem;

public class CMASConversationListMessage extends ConversationListMessage{
    private static final String TAG = "CMASConversationListMessage";

    private long _messageId;

    public CMASConversationListMessage(Conversation oldConversation, long messageId, long date, MessageItem msgit){
        super(oldConversation, msgit);
        _messageId = messageId;
        // Replaces whatever snippet the superclass set with the same string resource for every
        // CMAS entry, so message text never shows here.
        mSnippet = mContext.getString(R.string.cmas_snippet);
        setDate(date);
        Log.d(TAG, "CMASConversation - new cmas conversation");
    }

    public CMASConversationListMessage(Conversation oldConversation, long messageId){
        super(oldConversation);
        _messageId = messageId;
        mSnippet = mContext.getString(R.string.cmas_snippet);
        Log.d(TAG, "CMASConversation - new cmas conversation");
    }

    public long getMessageId(){
        return _messageId;
    }

    public void setHasUnreadMessages(boolean hasUnreadMessages){
        mHasUnreadMessages = hasUnreadMessages;
    }

    /**
     * Returns the stored message id negated, so message 42 yields -42.
     */
    @Override
    public long getMessageOrThreadId() {
        return (-1)*_messageId;
    }
}
