package com.tm.mms.TeleMessageClientApp.ui;

import java.util.HashSet;

/**
 * Listener of the conversation list rows, given to each row in ConversationHeaderView.bind.
 */
public interface ConversationSelectedListener {

    /**
     * @param threadIdOrMsgId the thread id, or the message id for a CMAS entry
     */
    void onConversationSelected(long threadIdOrMsgId, boolean isChecked);

    /**
     * The list was reloaded while a search is shown. results holds the ids matched so far; the
     * listener adds the matches of the new rows and shows the search again.
     */
    void handleUpdateSearch(HashSet<Long> results);
}
