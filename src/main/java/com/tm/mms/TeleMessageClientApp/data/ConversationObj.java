/*
 * Holds one conversation row's values as a plain mutable record: thread and local ids, date,
 * counts, snippet and its charset, int flag fields, broadcast data and group data. Values go in
 * through the setters and come out through the getters; nothing is loaded or saved here.
 * CONVERSATION_ALL_COLUMNS lists sixteen column names, one for each data field. The Context is
 * only stored, and handed on to copies.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

public class ConversationObj {

    private static final String TAG = "ConversationObj";

    /**
     * Starts at -1 from the Context constructor, and the copy constructor copies it.
     */
    private long mThreadId;
    /**
     * Starts at -1 from the Context constructor. The copy constructor does not copy it, so a copy
     * holds the long default 0 until setLocalId is called.
     */
    private long mLocalThreadId;
    private long mDate;
    private String mSnippet;
    /**
     * All recipient ids are kept as one string; nothing here parses or splits it.
     */
    private String mRecipientsIds;
    private int mSnippetCharset;
    private int mRead;
    private int mMessageCount;
    private int mError;
    private int mAttachment;
    private int mIsSnippetSms;
    private int mUnreadMessagesCount;
    private String mBroadcastName;
    private long mGroupId;
    private String mGlobalGroupIds;
    /**
     * Starts at 0 in both constructors unless the copy constructor takes a value over.
     */
    private int mBroadcastId = 0;


    /**
     * Final, and the copy constructor shares the same Context reference with the copy.
     */
    private final Context mContext;



    /**
     * Names match the fields one to one, for example "snippet_cs" to mSnippetCharset and
     * "global_groups_ids" to mGlobalGroupIds.
     */
    public static final String[] CONVERSATION_ALL_COLUMNS = new String[]
            {"_id", "local_id",
                    "date", "message_count",
                    "recipient_ids", "snippet",
                    "snippet_cs", "read",
                    "error", "has_attachment", "is_snippet_sms",
                    "unread_message_count", "broadcast_name",
                    "broadcast_id", "group_id", "global_groups_ids"};

    public ConversationObj(Context context) {
        mContext = context;
        mThreadId = -1;
        mLocalThreadId = -1;
    }

    /**
     * Copies every data field except mLocalThreadId. The String fields are shared by reference.
     */
    public ConversationObj(ConversationObj oldConversation) {
        mContext = oldConversation.mContext;
        mThreadId = oldConversation.mThreadId;
        mRecipientsIds = oldConversation.mRecipientsIds;
        mDate = oldConversation.mDate;
        mMessageCount = oldConversation.mMessageCount;
        mSnippet = oldConversation.mSnippet;
        mSnippetCharset = oldConversation.mSnippetCharset;
        mRead = oldConversation.mRead;
        mAttachment = oldConversation.mAttachment;
        mError = oldConversation.mError;
        mIsSnippetSms = oldConversation.mIsSnippetSms;
        mUnreadMessagesCount = oldConversation.mUnreadMessagesCount;
        mBroadcastName = oldConversation.mBroadcastName;
        mBroadcastId = oldConversation.mBroadcastId;
        mGroupId = oldConversation.mGroupId;
        mGlobalGroupIds = oldConversation.mGlobalGroupIds;

    }

    public String getGlobalGroupIds() {
        return mGlobalGroupIds;
    }

    public long getId() {
        return mThreadId;
    }

    public long getLocalId() {
        return mLocalThreadId;
    }

    public long getDate() {
        return mDate;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public String getRecipientsIds() {
        return mRecipientsIds;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public int getSnippetCharset() {
        return mSnippetCharset;
    }

    public int getRead() {
        return mRead;
    }

    public int getError() {
        return mError;
    }

    public int getAttachment() {
        return mAttachment;
    }

    /**
     * Returns the stored int as it is, not a boolean, so any nonzero value reaches the caller
     * unchanged.
     */
    public int isSnippetSms() {
        return mIsSnippetSms;
    }

    public void setIsSnippetSms(int isSnippetSms) {
        mIsSnippetSms = isSnippetSms;
    }

    /**
     * Returns only the stored count; nothing here recomputes it from the messages.
     */
    public int unreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public void setId(long id) {
        mThreadId = id;
    }

    public void setLocalId(long id) {
        mLocalThreadId = id;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setMessageCount(int messageCount) {
        mMessageCount = messageCount;
    }

    public void setRecipientsIds(String recipientIds) {
        mRecipientsIds = recipientIds;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setSnippetCharset(int snippetCharset) {
        mSnippetCharset = snippetCharset;
    }

    public void setRead(int read) {
        mRead = read;
    }

    public void setError(int error) {
        mError = error;
    }

    public void setAttachment(int attachment) {
        mAttachment = attachment;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        mUnreadMessagesCount = unreadMessagesCount;
    }

    public void setBroadcastName(String name) {
        mBroadcastName = name;
    }

    public void setBroadcastId(int id) {
        mBroadcastId = id;
    }

    public String getBroadcastName() {
        return mBroadcastName;
    }

    public int getBroadcastId() {
        return mBroadcastId;
    }

    public void setGroupId(long id) {
        mGroupId = id;
    }

    public void setGlobalGroupIds(String ids) {
        mGlobalGroupIds = ids;
    }
}
