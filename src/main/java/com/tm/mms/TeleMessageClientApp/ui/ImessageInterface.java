package com.tm.mms.TeleMessageClientApp.ui;

/**
 * Events from the message text of a chat row to the row itself.
 */
public interface ImessageInterface {

    /**
     * The message text was long pressed outside any link.
     */
    void onMessageLongClick();
}
