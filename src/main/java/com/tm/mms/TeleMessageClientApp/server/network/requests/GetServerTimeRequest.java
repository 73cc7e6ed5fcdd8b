/*
 * Fetches the server clock and estimates its current value. preExecute posts an empty JSON array,
 * preRun stamps the local elapsed time, and postRun turns the reply into a Long pair: the local
 * elapsed time and the server time adjusted for network delay.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.os.SystemClock;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class GetServerTimeRequest extends TMRequest {

    private long _time;

    public GetServerTimeRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    protected void preExecute() throws Exception {
        JSONArray params = new JSONArray();
        _postString = params.toString();
    }

    protected void preRun() throws Exception {
        _time = SystemClock.elapsedRealtime();
    }


    protected void postRun() throws Exception {
        JSONArray json = new JSONArray((String) _messageData);
        String serverTimeStr = json.getString(0);
        // For example, a request sent at elapsed 1000 and answered at 1400 with server time 5000
        // gives res[1] = 5000 + 400/2 = 5200.
        Long res[] = new Long[2];
        _messageData = res;
        res[0] = SystemClock.elapsedRealtime();
        // server time corrected by half the round trip
        res[1] = Long.parseLong(serverTimeStr) + (SystemClock.elapsedRealtime() - _time) / 2;
    }
}
