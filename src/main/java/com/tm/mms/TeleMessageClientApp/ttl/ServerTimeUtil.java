/*
 * Estimates the server's current time from one server reply plus the device's elapsed-realtime
 * clock. The first call to get() builds the single instance, whose constructor sends a
 * current-time request and blocks until onSuccess or onFailure signals through the instance's
 * monitor. After that, getServerTime() adds the time elapsed since the reply was handled to the
 * server time it received, or to the device clock if no usable reply arrived.
 */
package com.tm.mms.TeleMessageClientApp.ttl;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class ServerTimeUtil implements ITMRequest {

    private static ServerTimeUtil instance = null;

    /**
     * Stays -1 unless onSuccess stores a value; any value of zero or below is replaced by the
     * device clock in the constructor.
     */
    private long initialTime = -1;
    private long initialBootElapsedTime = -1;
    private boolean replied = false;

    private ServerTimeUtil() {

    }

    private ServerTimeUtil(Context context) {

        TMNetworkManager.getInstance().getCurrentTimeRequest(context, this);
        try {
            synchronized (this) {
                // Blocks until onSuccess or onFailure has run, but for at most 90 seconds (past
                // the request's own time-outs), as a cancelled request never calls back; get()
                // holds the class lock meanwhile, so other callers of get() wait too.
                if (!replied) {
                    wait(90000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The baseline is taken after the wait, so elapsed time is counted from when the reply was
        // handled; elapsedRealtime keeps counting in deep sleep and ignores changes to the device
        // clock.
        initialBootElapsedTime = SystemClock.elapsedRealtime();

        if (initialTime <= 0) {
            initialTime = System.currentTimeMillis(); // use the device time
        }
    }

    public static synchronized ServerTimeUtil get(Context context) {
        if (instance == null) {
            instance = new ServerTimeUtil(context);
        }

        return instance;
    }

    @Override
    public void onSuccess(TMRequest request, Object res) {
        synchronized (this) {
            try {
                Long[] times = ((Long[]) res);
                // Element 1 of the reply array is taken as the server time; a wrong type or a
                // shorter array throws, leaves initialTime at -1, and the constructor then falls
                // back to device time.
                initialTime = times[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when parsing failed, and under the same lock the constructor checks, so a
            // reply that lands before wait() is not missed and the waiter is released at once.
            replied = true;
            notify();
        }
    }

    @Override
    public void onFailure(TMRequest request, Object reason) {
        synchronized (this) {
            replied = true;
            notify();
        }
    }

    public long getServerTime() {
        // Example: initialTime 1,000,000 and baseline 50,000; at elapsedRealtime 53,000 this
        // returns 1,000,000 + 3,000 = 1,003,000.
        long now = initialTime + (SystemClock.elapsedRealtime() - initialBootElapsedTime);
        return now;
    }
}
