package com.tm.mms.TeleMessageClientApp.data;

/**
 * Told when receiving messages has been quiet for two minutes.
 */
public interface SMSReceiverListener {

    void recivedMessageFinished2Minutes();
}
