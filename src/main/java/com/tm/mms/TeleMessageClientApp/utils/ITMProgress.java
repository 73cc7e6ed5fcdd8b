package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Observer of a TMProgress, such as the row showing the transfer.
 */
public interface ITMProgress {

    void setMax(int max);

    void setProgress(int progress);
}
