/*
 * Requests a one-time PIN for the user name in _messageData, delivered by SMS or by voice call
 * according to the constructor flag. The body is a three-element array: the user name, -1, and the
 * delivery code. For example, a voice request gives ["name",-1,8] and an SMS request gives
 * ["name",-1,2].
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class RetrieveOneTimePINRequest extends TMRequest {

    public RetrieveOneTimePINRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener, boolean sendAsVoice) {
        super(context, listener, networkManagerListener);
        // Set when the object is built, so the choice is fixed before preExecute reads it; the
        // field being declared after the constructor does not matter in Java.
        _sendAsVoice = sendAsVoice;
    }

    private boolean _sendAsVoice;
    /**
     * Sent as the third array element; preExecute picks 8 when _sendAsVoice is true and 2
     * otherwise.
     */
    private final static int RETRIEVE_BY_SMS = 2;
    private final static int RETRIEVE_BY_VOICE_MOBILE = 8;

    @Override
    protected void preExecute() throws Exception {
        String userName = (String) _messageData;
        JSONArray array = new JSONArray();
        array.put(userName);
        array.put(-1);
        if (_sendAsVoice) {
            array.put(RETRIEVE_BY_VOICE_MOBILE);
        } else {
            array.put(RETRIEVE_BY_SMS);
        }

        _postString = array.toString();
    }

}
