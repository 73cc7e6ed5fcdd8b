package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Carries a job's extras over to the PersistableBundle that JobInfo takes.
 */
public class JobUtils {

    /**
     * The int, long, double, boolean and String extras of the bundle; other values are left out,
     * since a PersistableBundle can't hold them. Null when there are no extras.
     */
    public static PersistableBundle toPersistableBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        PersistableBundle bundle = new PersistableBundle();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }
}
