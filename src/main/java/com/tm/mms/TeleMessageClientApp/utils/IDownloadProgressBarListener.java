package com.tm.mms.TeleMessageClientApp.utils;

/**
 * Owner of a TMDownloadProgressBar.
 */
public interface IDownloadProgressBarListener {

    /**
     * The close button of the bar was pressed: the transfer it shows should stop.
     */
    void onCloseProgress();

    /**
     * The transfer the bar shows, or null when there is none.
     */
    TMProgress getProgress();
}
