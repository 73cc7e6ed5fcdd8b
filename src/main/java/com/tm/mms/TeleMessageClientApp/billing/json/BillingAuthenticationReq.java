/*
 * Builds the authentication payload for billing requests as JSON. getJsonObject puts the class
 * marker, username and password into one object, and toJson wraps that object in a one-element
 * array, or returns null when building the object failed. BillingUpdateUserReq reuses
 * getJsonObject as the first element of its own array.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingAuthenticationReq {

    public static final String AUTH_CLASS_NAME = "telemessage.web.services.AuthenticationDetails";
    public static final String JSON_CLASS = "class";
    private static final String JSON_PASSWORD = "password";
    private static final String JSON_USER_NAME_TYPE = "username";

    protected String _userName;
    protected String _password;

    public BillingAuthenticationReq( String userName, String password) {
        _userName = userName;
        _password = password;
    }

    public String toJson() {
        JSONObject jsonObj = getJsonObject();
        String s;
        if (jsonObj != null) {
            JSONArray arr = new JSONArray();
            arr.put(jsonObj);
            s = arr.toString();
        } else {
            s = null;
        }
        return s;
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_CLASS, BillingAuthenticationReq.AUTH_CLASS_NAME);
            jsonObj.put(JSON_USER_NAME_TYPE, _userName);
            jsonObj.put(JSON_PASSWORD, _password);
        } catch (Exception e) {
            e.printStackTrace();
            // A null object here makes toJson return null instead of an array.
            jsonObj = null;
        }
        return jsonObj;
    }

}
