/*
 * Builds a list-row snapshot of a Conversation. The constructor copies the thread id, snippet,
 * formatted date, flags and message count once, so later changes to the conversation are not
 * reflected in those values. Recipients and global groups are refreshed only through
 * updateRecipients. The checked state, TTL, secured and EMG answers are read from the conversation
 * on each call.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.ConversationBroadcast;
import com.tm.mms.TeleMessageClientApp.data.EMGConversation;
import com.tm.mms.TeleMessageClientApp.data.GlobalGroup;

import java.util.List;

public class ConversationHeader {
    private long mThreadId;
    private String mSubject;
    private String mDate;
    private boolean mHasAttachment;
    private ContactList mRecipients;
    private boolean mIsRead;
    private boolean mHasError;
    private boolean mHasDraft;
    private int mMessageCount;
    private String mRecipientString;
    private int mPresenceResId;

    private Conversation mConversation;

    private List<GlobalGroup> mGlobalGroups;

    public ConversationHeader(Context context, Conversation conv) {
        mDate = "";
        mConversation = conv;
        mThreadId = conv.getThreadId();
        mPresenceResId = 0;
        mSubject = conv.getSnippet();

        long timestamp = conv.getDate();
        // A timestamp of zero or less leaves the date as an empty string.
        if (timestamp > 0) {
            mDate = MessageUtils.formatTimeStampString(context, timestamp);
        }
        mIsRead = conv.hasUnreadMessages() ? false : true;
        mHasError = conv.hasError();
        mHasDraft = conv.hasDraft();
        mMessageCount = conv.getMessageCount();
        mHasAttachment = conv.hasAttachment();
        // updateRecipients runs last and reassigns mGlobalGroups from the conversation for every
        // type, so its result replaces the broadcast-only value set just before.
        updateGlobalGroups(conv);
        updateRecipients();
    }

    private void updateGlobalGroups(Conversation conv) {
        if (conv instanceof ConversationBroadcast)
            mGlobalGroups = conv.getGlobalGroups();
    }

    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * Display names win over formatted contact names. Each global group participant name is then
     * appended followed by ", " directly after that base text. For example, base "Ann" with one
     * participant "Ops" gives "AnnOps, ".
     */
    public void updateRecipients() {
        mRecipients = mConversation.getRecipients();
        String displayNames = mConversation.getDisplayNames();
        if (displayNames != null)
            mRecipientString = displayNames;
        else
            mRecipientString = mRecipients.formatNames(", ");

        mGlobalGroups = mConversation.getGlobalGroups();
        if (mGlobalGroups != null && mGlobalGroups.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (GlobalGroup gg : mGlobalGroups) {
                sb.append(gg.getParticipantName()).append(", ");
            }
            mRecipientString += sb.toString();
        }

    }

    public long getThreadId() {
        return mThreadId;
    }

    public String getDate() {
        return mDate;
    }

    public String getFrom() {
        return mRecipientString;
    }

    public ContactList getContacts() {
        return mRecipients;
    }

    public List<GlobalGroup> getGlobalGroups() {
        return mGlobalGroups;
    }

    public int getPresenceResourceId() {
        return mPresenceResId;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean hasAttachment() {
        return mHasAttachment;
    }

    public boolean isRead() {
        return mIsRead;
    }

    /**
     * Changes only this snapshot, not the underlying conversation.
     */
    public void setIsRead(boolean aIsRead) {
        mIsRead = aIsRead;
    }

    public boolean hasError() {
        return mHasError;
    }

    public boolean hasDraft() {
        return mHasDraft;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    @Override
    public String toString() {
        return "[ConversationHeader from:" + getFrom() + " subject:" + getSubject() + "]";
    }

    /**
     * Stored on the conversation, so every header wrapping the same Conversation object sees the
     * same checked state.
     */
    public void setCheck(boolean isCheck) {
        mConversation.setChecked(isCheck);
    }

    public boolean isCheck() {
        return mConversation.isChecked();
    }

    public boolean isEmgConv() {

        return mConversation instanceof EMGConversation;
    }

    public boolean hasTTLmessages() {
            return mConversation.hasTTLMessages();}

    public boolean hasSecuredMessages() {
        return mConversation.hasSecuredMessages();
    }
}
