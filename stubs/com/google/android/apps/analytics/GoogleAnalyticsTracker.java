/*
 * Stand-in for Google's legacy analytics library (com.google.android.apps.analytics), which no
 * package registry serves. Analytics is an outside service: this class records nothing and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
    }
}
