/*
 * Holds the fields of one wireless emergency alert, filled either all at once by the full
 * constructor or one by one through setters on an empty instance. toJSON flattens the fields into
 * a JSON string under the public JSON_* keys, writing null strings as empty text and unset numbers
 * as their -1 defaults. The two display methods build user-facing text from the class name, alert
 * text, expiration date and app string resources, and each caches its text after the first call.
 */
package com.tm.mms.TeleMessageClientApp.data.cmas;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.data.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CMASObject {
    private static final String TAG = "CMASObject";
    private String _className = null;
    /**
     * Numeric fields start at -1 so that an instance from the empty constructor whose fields were
     * never set can be told apart from one carrying real ids and times; toJSON writes these -1
     * values as they are.
     */
    private int _classType = -1;
    private long _arrivalDate = -1;
    /**
     * The expiration is kept twice, as display text here and as a number in _expirationTS; nothing
     * in this class keeps the two in step, and only the text form is shown to the user.
     */
    private String _expirationDate = null;
    private long _expirationTS = -1;
    private String _serviceCategory = null;
    private String _responseType = null;
    private String _severity = null;
    private String _urgency = null;
    private String _certinty = null;
    private long _cmasMessageId = -1;
    private long _msgId = -1;
    private long _threadId = -1;
    private String _alertText = null;

    /**
     * Lazily built display strings, where null means not built yet; no setter clears them, so once
     * built they keep the field values and time from that first call.
     */
    private String _convDisplayStr = null;
    private String _msgDisplayStr = null;

    /**
     * These key strings, including the spelling Certinty, are exactly the keys that appear in
     * every string toJSON produces, so changing a value changes that output.
     */
    public static final String JSON_CLASS_NAME_STR = "ClassName";
    public static final String JSON_CLASS_TYPE_STR = "ClassType";
    public static final String JSON_ARRIVAL_DATE_STR = "ArrivalDate";
    public static final String JSON_EXPIRATION_DATE_STR = "ExpirationDate";
    public static final String JSON_EXPIRATION_TS_STR = "ExpirationTS";
    public static final String JSON_SERVICE_CATEGORY_STR = "ServiceCategory";
    public static final String JSON_RESPONSE_TYPE_STR = "ResponseType";
    public static final String JSON_SEVERITY_STR = "Severity";
    public static final String JSON_URGENCY_STR = "Urgency";
    public static final String JSON_CERTINTY_STR = "Certinty";
    public static final String JSON_CMAS_MSG_ID_STR = "CmasMsgID";
    public static final String JSON_MSG_ID_STR = "MsgID";
    public static final String JSON_ALERT_TEXT_STR = "AlertText";
    public static final String JSON_THREAD_ID_STR = "ThreadID";

    /**
     * Leaves every field at its declared default, for callers that fill the object through
     * setters.
     */
    public CMASObject(){

    }

    /**
     * Copies each argument into its field without checks, so nulls are stored and only turned into
     * empty text later by toJSON and the display methods; messageId feeds _msgId, and threadId
     * comes last, after alertText.
     */
    public CMASObject(String className, int classType, long arrivalDate,
                      String expirationDate, long expirationTS,
                      String serviceCategory, String responseType,
                      String severity, String urgency,
                      String certinty, long cmasMessageId,
                      long messageId, String alertText, long threadId){
        Log.d(TAG, "CMASObject - new CMAS object");
        _className = className;
        _classType = classType;
        _arrivalDate = arrivalDate;
        _expirationDate = expirationDate;
        _expirationTS = expirationTS;
        _serviceCategory = serviceCategory;
        _responseType = responseType;
        _severity = severity;
        _urgency = urgency;
        _certinty = certinty;
        _cmasMessageId = cmasMessageId;
        _msgId = messageId;
        _alertText = alertText;
        _threadId = threadId;

        // Logs every field, including the alert text, at debug level once the object is filled.
        Log.d(TAG, "CMAS OBJECT DATA = _className: " + _className + " _classType: " + _classType +
        " _arrivalDate: " + _arrivalDate + " _expirationDate: " + _expirationDate + " _expirationTS: " +
                _expirationTS + " _serviceCategory: " + _serviceCategory + " _responseType: " + _responseType +
                " _severity: " + _severity + " _urgency: " + _urgency + " _certinty: " + _certinty +
                " _cmasMessageId: " + _cmasMessageId + " _msgId: " + _msgId + " _alertText: " +
                _alertText + " _threadId: : " + _threadId);
    }

    /**
     * Joins className, the alert_str resource and the time in parentheses followed by -WEA; for
     * className Extreme and time 10:30 the result is "Extreme <alert_str> (10:30)-WEA", and a null
     * className leaves a leading space. Resources come from TeleMessageAppBase's app context, not
     * from a passed Context.
     */
    public String getConversationDisplayStr(String time){
        // Only the first call builds the text; later calls return the cached string and ignore
        // their time argument.
        if(_convDisplayStr == null) {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(_className == null ? "" : _className);
            strBuf.append(" ");
            String alert = TeleMessageAppBase.getTeleMessageAppContext().getString(R.string.alert_str);
            strBuf.append(alert);
            strBuf.append(" ");
            strBuf.append("(");
            strBuf.append(time);
            strBuf.append(")-WEA");
            _convDisplayStr = strBuf.toString();
        }
        return _convDisplayStr;
    }

    /**
     * Builds five newline-separated lines: the cmas_alert_message_title text, className plus
     * alert_str, the given time, the alert text, and the expiration_date_str label followed by ":
     * " and _expirationDate. A null className, alert text or expiration date becomes empty text,
     * so the line count stays fixed. As in getConversationDisplayStr, the time of the first call
     * is the one kept.
     */
    public String getMsgDisplayStr(String time){
        if(_msgDisplayStr == null) {
            Context context = TeleMessageAppBase.getTeleMessageAppContext();
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(context.getString(R.string.cmas_alert_message_title));
            strBuf.append("\n");
            strBuf.append(_className == null ? "" : _className);
            strBuf.append(" ");
            String alert = context.getString(R.string.alert_str);
            strBuf.append(alert);
            strBuf.append("\n");
            strBuf.append(time);
            strBuf.append("\n");
            strBuf.append(_alertText == null ? "" : _alertText);
            strBuf.append("\n");
            String expirationDate = context.getString(R.string.expiration_date_str);
            strBuf.append(expirationDate);
            strBuf.append(": ");
            strBuf.append(_expirationDate == null ? "" : _expirationDate);
            _msgDisplayStr = strBuf.toString();
        }
        return _msgDisplayStr;
    }

    /**
     * Puts all fourteen data fields under their JSON_* keys, with null strings written as "" so
     * that every key is present; the cached display strings are not included. If any put throws
     * JSONException, the exception is dropped and null is returned instead of a partial string.
     */
    public String toJSON(){
        JSONObject json = new JSONObject();
        String result = null;
        try {
            json.put(JSON_CLASS_NAME_STR, _className == null? "" : _className);
            json.put(JSON_CLASS_TYPE_STR, _classType);
            json.put(JSON_ARRIVAL_DATE_STR, _arrivalDate);
            json.put(JSON_EXPIRATION_DATE_STR, _expirationDate == null? "" : _expirationDate);
            json.put(JSON_EXPIRATION_TS_STR, _expirationTS);
            json.put(JSON_SERVICE_CATEGORY_STR, _serviceCategory == null? "" : _serviceCategory);
            json.put(JSON_RESPONSE_TYPE_STR, _responseType == null? "" : _responseType);
            json.put(JSON_SEVERITY_STR, _severity == null? "" : _severity);
            json.put(JSON_URGENCY_STR, _urgency == null? "" : _urgency);
            json.put(JSON_CERTINTY_STR, _certinty == null? "" : _certinty);
            json.put(JSON_CMAS_MSG_ID_STR, _cmasMessageId);
            json.put(JSON_MSG_ID_STR, _msgId);
            json.put(JSON_ALERT_TEXT_STR, _alertText == null? "" : _alertText);
            json.put(JSON_THREAD_ID_STR, _threadId);
            result = json.toString();
        } catch (JSONException e) {

        }

        return result;
    }

    public String getClassName() {
        return _className;
    }

    public void setClassName(String className) {
        this._className = className;
    }

    public int getClassType() {
        return _classType;
    }

    public void setClassType(int classType) {
        this._classType = classType;
    }

    public long getArrivalDate() {
        return _arrivalDate;
    }

    public void setArrivalDate(long arrivalDate) {
        this._arrivalDate = arrivalDate;
    }

    public String getExpirationDate() {
        return _expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this._expirationDate = expirationDate;
    }

    public long getExpirationTS() {
        return _expirationTS;
    }

    public void setExpirationTS(long expirationTS) {
        this._expirationTS = expirationTS;
    }

    public String getServiceCategory() {
        return _serviceCategory;
    }

    public void setServiceCategory(String serviceCategory) {
        this._serviceCategory = serviceCategory;
    }

    public String getResponseType() {
        return _responseType;
    }

    public void setResponseType(String responseType) {
        this._responseType = responseType;
    }

    public String getSeverity() {
        return _severity;
    }

    public void setSeverity(String severity) {
        this._severity = severity;
    }

    public String getUrgency() {
        return _urgency;
    }

    public void setUrgency(String urgency) {
        this._urgency = urgency;
    }

    public String getCertinty() {
        return _certinty;
    }

    public void setCertinty(String certinty) {
        this._certinty = certinty;
    }

    public long getCmasMessageId() {
        return _cmasMessageId;
    }

    public void setCmasMessageId(long cmasMessageId) {
        this._cmasMessageId = cmasMessageId;
    }

    /**
     * Message id and thread id are stored apart from the CMAS message id and go out under the
     * MsgID and ThreadID keys.
     */
    public void setMessageId(long messageId){
        _msgId = messageId;
    }

    public long getMessageId(){
        return _msgId;
    }

    public long getThreadId(){
        return _threadId;
    }

    public void setThreadId(long threadId){
        _threadId = threadId;
    }

    public String getAlertText() {
        return _alertText;
    }

    public void setAlertText(String alertText) {
        this._alertText = alertText;
    }
}
