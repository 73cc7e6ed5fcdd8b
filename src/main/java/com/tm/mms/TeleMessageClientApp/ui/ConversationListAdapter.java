package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Holds the callback through which the conversation list learns that the threads changed. The
 * rows themselves come from ConversationListCursorAdapter.
 */
public final class ConversationListAdapter {

    public interface OnContentChangedListener {
        void onContentChanged();
    }

    private ConversationListAdapter() {
    }
}
