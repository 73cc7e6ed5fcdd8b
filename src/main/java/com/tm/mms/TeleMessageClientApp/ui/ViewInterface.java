package com.tm.mms.TeleMessageClientApp.ui;

/**
 * The view a presenter draws a message model into.
 */
public interface ViewInterface {

    /**
     * Shows or hides the whole view.
     */
    void setVisibility(boolean visible);

    /**
     * Clears whatever the presenter has set on the view.
     */
    void reset();
}
