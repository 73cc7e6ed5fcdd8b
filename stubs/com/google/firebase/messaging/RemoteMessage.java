/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which
 * no package registry serves here: a push message's data and priority.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    private final Map<String, String> mData;
    private final int mPriority;

    public RemoteMessage(Map<String, String> data, int priority) {
        mData = new HashMap<>(data);
        mPriority = priority;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public int getPriority() {
        return mPriority;
    }
}
