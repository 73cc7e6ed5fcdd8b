/*
 * Checks a list of phone numbers with the server and turns the reply into a map from number to
 * Boolean. preExecute keeps the list in numbersToVerify and posts it through JsonRequestBuilder.
 * postExecute reads the response text from _messageData and replaces it with a HashMap. Because
 * the list travels between the two phases in a field, postExecute relies on preExecute having run
 * earlier on the same instance.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IsAliveRequest extends TMRequest {
    private static final String TAG = "IsAliveRequest";

    private List<String> numbersToVerify;

    public IsAliveRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    @Override
    protected void preExecute() throws Exception {
        JsonRequestBuilder requestBuilder = new JsonRequestBuilder(_context);
        // Kept in a field because postExecute needs the same list to mark every number false when
        // the check fails.
        numbersToVerify = (List<String>) _messageData;
        requestBuilder.put(new JSONArray(numbersToVerify));
        this._postString = requestBuilder.getRequest().toString();
    }

    @Override
    protected void postExecute() throws Exception {
        HashMap<String, Boolean> verifiedNumbersResult = new HashMap<String, Boolean>();
        // By this point _messageData holds the server's response text, not the list posted
        // earlier.
        JSONArray response = new JSONArray((String) _messageData);

        // Any resultDescription other than OK, compared case-insensitively, does not throw; every
        // requested number is mapped to false instead.
        if (!response.getJSONObject(0).getString("resultDescription").equalsIgnoreCase("OK")) {
            for (String number : numbersToVerify) {
                verifiedNumbersResult.put(number, false);
            }
            _messageData = verifiedNumbersResult;
            Log.w(TAG, "parseIsAlive: Can't verify numbers: " + numbersToVerify.toString());
        } else {
            // On success the keys come only from the server's map. Numbers the server leaves out
            // are absent from the result. For example, a map {"555":true} yields {555=true}
            // whatever was asked.
            JSONObject jMap = response.getJSONObject(0).getJSONObject("map");

            Iterator<?> keys = jMap.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                // The cast throws ClassCastException if the server sends a value that is not a
                // JSON boolean.
                verifiedNumbersResult.put(key, (Boolean) jMap.get(key));
            }
            _messageData = verifiedNumbersResult;
        }
    }
}
