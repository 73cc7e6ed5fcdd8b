package com.tm.mms.TeleMessageClientApp.server.network;

/**
 * The interface that exposes callback for the result of all requests
 */
public interface ITMNetorkManager {
    /**
     * Called once a request is finished (both success and failure results)
     *
     * @param request the finished request
     */
    void onFinish(TMRequest request);

    /**
     * Cancels all pending requests.
     */
    void cancelAllRequest();
}
