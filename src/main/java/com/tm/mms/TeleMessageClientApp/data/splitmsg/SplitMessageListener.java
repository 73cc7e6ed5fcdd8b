package com.tm.mms.TeleMessageClientApp.data.splitmsg;

/**
 * Kept by SplitSmsManager for those that follow split messages; it declares nothing yet.
 */
public interface SplitMessageListener {
}
