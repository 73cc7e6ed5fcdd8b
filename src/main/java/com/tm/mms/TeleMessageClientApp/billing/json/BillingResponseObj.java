/*
 * Holds a billing reply's result code and description, either given directly or parsed from a
 * response string. The parsing constructor expects a JSON array whose first element is an object
 * with resultCode and resultDescription. Getters and setters then expose and overwrite those two
 * values.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponseObj {
    public static final String  JSON_ERROR_CODE = "resultCode";
    public static final String  JSON_ERROR_STR = "resultDescription";

    private int _errorCode;
    private String _errorStr;

    public BillingResponseObj (int errorCode, String errorStr) {
        _errorCode = errorCode;
        _errorStr = errorStr;
    }

    public BillingResponseObj(String jsonResponseStr) {
        extractDataFromResponse(jsonResponseStr);
    }

    /**
     * Only element 0 is read, and any later elements are ignored.
     */
    protected void extractDataFromResponse(String jsonResponseStr) {
        try {
            JSONArray responseJsonArray = new JSONArray(jsonResponseStr);
            JSONObject responseJsonObj = responseJsonArray.getJSONObject(0);

            _errorCode = responseJsonObj.getInt(BillingResponseObj.JSON_ERROR_CODE);
            _errorStr = responseJsonObj.getString(BillingResponseObj.JSON_ERROR_STR);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public int getErrorCode() {
        return _errorCode;
    }

    public void setErrorCode(int errorCode) {
        this._errorCode = errorCode;
    }

    public String getErrorStr() {
        return _errorStr;
    }

    public void setErrorStr(String errorStr) {
        this._errorStr = errorStr;
    }
}
