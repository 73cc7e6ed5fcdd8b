/*
 * Wraps an existing conversation as a CMAS/WEA alert tied to one message id, with a fixed snippet
 * from resources. markAsRead marks that message's row as read through the content resolver on a
 * background thread, and getMessageOrThreadId reports the id negated.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Represents a CMAS / WEA Conversation
 */
public class CMASConversation extends Conversation{

    private static final String TAG = "CMASConversation";

    private long _messageId;

    public CMASConversation(Conversation oldConversation, long msgId){
        super(oldConversation);
        _messageId = msgId;
        // The copied conversation's snippet is always replaced by the fixed CMAS string.
        mSnippet = mContext.getString(R.string.cmas_snippet);

        Log.d(TAG, "CMASConversation - new cmas conversation");
    }

    public CMASConversation(Conversation oldConversation, long msgId, long date){
        super(oldConversation);
        _messageId = msgId;
        mSnippet = mContext.getString(R.string.cmas_snippet);
        // This date replaces the one copied from the old conversation.
        setDate(date);

        Log.d(TAG, "CMASConversation - new cmas conversation");
    }

    /**
     * Gets the conversation's message ID
     * @return the conversation's message ID
     */
    public long getMessageId(){
        return _messageId;
    }

    public void setHasUnreadMessages(boolean hasUnread){
        mHasUnreadMessages = hasUnread;
    }

    @Override
    synchronized public void markAsRead() {
        // The row is chosen by _messageId appended to the SMS content URI, so only that single
        // message is marked read.
        final Uri threadUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, _messageId);
        final ContentValues values = new ContentValues(1);
        values.put("read", 1);

        // synchronized covers only starting the thread; the update and the clearing of
        // mHasUnreadMessages happen later, so a caller reading the flag right after may still see
        // true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (threadUri != null) {
                    SqliteWrapper.update(mContext, mContext.getContentResolver(),
                            threadUri, values, null, null);
                    CMASConversation.this.mHasUnreadMessages = false;
                }
            }
        }).start();

    }

    /**
     * Gets the negated CMAS message ID
     * @return the CMAS message ID, negated
     */
    @Override
    public long getMessageOrThreadId() {
        // A message id of 42 returns -42.
        return -_messageId;
    }
}
