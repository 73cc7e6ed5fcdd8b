package com.tm.mms.TeleMessageClientApp.server.network;

/**
 * The interface that exposes callback for each requests result
 */
public interface ITMRequest {

    /**
     * The codes are not contiguous, since 38, 45 and 47 follow 7. Compare against the constants
     * rather than ranges.
     */
    int ERROR_RESULT_DESCRIPTION = 1;
    int ERROR_WHILE_PARSING = 2;
    int CANCELLED = 3;
    int ERROR_FAILED_WHILE_DOWNLOADING = 4;
    int ERROR_OUT_OF_MEMORY = 5;
    int ERROR_NO_CONNECTION = 6;
    int ERROR_NOT_ALLOWED = 7;
    int ERROR_USER_ACTIVATION_FAILED = 38;
    int ERROR_USER_DISABLED = 45;
    int ERROR_USER_NO_BALANCE = 47;

    /**
     * Called once the request is finished successfully
     *
     * @param request the request that is finished
     * @param res     the result of the request
     */
    void onSuccess(TMRequest request, Object res);

    /**
     * Called once the request is finished with an error
     *
     * @param request the request that is finished
     * @param res     the result error of the request
     */
    void onFailure(TMRequest request, Object res);
}
