package com.tm.mms.TeleMessageClientApp.utils;

import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Progress of one transfer request, kept by message id (CommonUtils.putProgress) so that the row
 * showing the message can observe it and cancel the transfer. One observer at a time.
 */
public class TMProgress {

    private final TMRequest _request;
    private ITMProgress _observer;
    private int _maximum = 0;
    private int _current = 0;

    public TMProgress(TMRequest request) {
        _request = request;
    }

    public void setMaximum(int maximum) {
        _maximum = maximum;
        if (_observer != null) {
            _observer.setMax(maximum);
        }
    }

    public void setCurrent(int current) {
        _current = current;
        if (_observer != null) {
            _observer.setProgress(current);
        }
    }

    /**
     * A new observer gets the current state at once. null detaches the observer.
     */
    public void registerObserver(ITMProgress observer) {
        _observer = observer;
        if (_observer != null) {
            _observer.setMax(_maximum);
            _observer.setProgress(_current);
        }
    }

    public void cancelRequest() {
        _request.cancelRequest();
    }
}
