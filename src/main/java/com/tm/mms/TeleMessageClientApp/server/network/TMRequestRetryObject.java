/*
 * Tracks attempts against a cap set at construction. hasMoreRetries allows another try while the
 * count, advanced by callers through the setter, is below the cap.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

public class TMRequestRetryObject {

    private int _maxRetries=12;
    private int _numOfRetries=0;
    public TMRequestRetryObject(int maxRetries) {
        _maxRetries=maxRetries;
    }

    public int getnumOfRetries() {
        return _numOfRetries;
    }

    public void setnumOfRetries(int numOfRetries) {
        _numOfRetries=numOfRetries;
    }

    public int getmaxRetries() {
        return _maxRetries;
    }

    public boolean hasMoreRetries() {
        return _numOfRetries<_maxRetries;
    }
}
