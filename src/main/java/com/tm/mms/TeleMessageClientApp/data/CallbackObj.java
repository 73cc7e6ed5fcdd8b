/*
 * A mutable holder tying a message id to a callback number, its thread id and a message timestamp.
 * CallbackStorage builds these from database rows and from a JSON file, and toJSON writes the id
 * and number back out under the same two keys that parsing reads.
 */
package com.tm.mms.TeleMessageClientApp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackObj {

    /**
     * These keys are shared with CallbackStorage.callbackFromJSON, so renaming them changes which
     * stored JSON can be parsed.
     */
    public static final String JSON_MSG_ID_STR = "msgID";
    public static final String JSON_CALLBACK_NUMBER_STR = "callbackNumber";

    private long _msgId;
    private long _threadId;
    private long _msgTs;


    private String _callbackNumber;

    public CallbackObj(long msgId, String callbackNumber, long threadId, long msgTS){
        _msgId = msgId;
        _callbackNumber = callbackNumber;
        _threadId = threadId;
        _msgTs = msgTS;
    }

    /**
     * Writes only the message id and callback number; the thread id and timestamp are left out, so
     * a round trip through JSON loses them. Returns null if putting a value throws JSONException.
     */
    public String toJSON(){
        JSONObject json = new JSONObject();
        String jsonStr = null;
        try {
            json.put(JSON_MSG_ID_STR, _msgId);
            json.put(JSON_CALLBACK_NUMBER_STR, _callbackNumber);
            jsonStr = json.toString();
        } catch (JSONException e) {
        }

        return jsonStr;
    }


    public long getMsgId() {
        return _msgId;
    }

    public void setMsgId(long msgId) {
        this._msgId = msgId;
    }

    public long getThreadId() {
        return _threadId;
    }

    public void setThreadId(long threadId) {
        this._threadId = threadId;
    }

    public long getMsgTs() {
        return _msgTs;
    }
    public void setMsgTs(long msgTs) {
        this._msgTs = msgTs;
    }

    public String getCallbackNumber() {
        return _callbackNumber;
    }

    public void setCallbackNumber(String callbackNumber) {
        this._callbackNumber = callbackNumber;
    }
}
