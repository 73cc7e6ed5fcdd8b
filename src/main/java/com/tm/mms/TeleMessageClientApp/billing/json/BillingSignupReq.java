/*
 * Builds a signup request from four user fields (user type, username taken from the mobile number,
 * app and country), all stamped with the same creation time. The constructor fills the list once,
 * and toJSON turns each field into its JSON object in list order, nested inside two arrays.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingSignupReq {

    public static final String CLASS_NAME = "telemessage.web.services.UserField";
    private static final String JSON_NAME_USER_TYPE = "USER_TYPE";
    private static final String JSON_NAME_USERNAME = "USERNAME";
    private static final String JSON_NAME_APP = "APP";
    private static final String JSON_NAME_COUNTRY = "COUNTRY";
    public static final String JSON_NAME_COUNTRY_VALUE = "US";


    /**
     * The order of this list is the order of the objects in the JSON output.
     */
    ArrayList<BillingUserField> _requests = null;

    public BillingSignupReq(String userType, String mobileNum, String appNumber, String country) {
        // The time is read once, so all four fields share one date string: the current
        // milliseconds written as decimal text.
        String date = "" + System.currentTimeMillis();

        BillingUserField userTypeRequest = new BillingUserField(BillingUserField.CLASS_NAME, date,
                JSON_NAME_USER_TYPE, null, userType);
        BillingUserField userNameRequest = new BillingUserField(BillingUserField.CLASS_NAME, date,
                JSON_NAME_USERNAME, null, mobileNum);
        BillingUserField appRequest = new BillingUserField(BillingUserField.CLASS_NAME, date,
                JSON_NAME_APP, null, appNumber);
        BillingUserField countryRequest = new BillingUserField(BillingUserField.CLASS_NAME, date,
                JSON_NAME_COUNTRY, null, country);

        _requests = new ArrayList<BillingUserField>();
        _requests.add(userTypeRequest);
        _requests.add(userNameRequest);
        _requests.add(appRequest);
        _requests.add(countryRequest);

    }

    /**
     * The output is an outer array holding one inner array of the four field objects, for example
     * [[{USER_TYPE}, {USERNAME}, {APP}, {COUNTRY}]].
     */
    public String toJSON() {
        JSONArray jsonArr = new JSONArray();

        for (int i = 0; i < _requests.size(); ++i) {
            JSONObject billRequestObj = _requests.get(i).getJsonObject();
            jsonArr.put(billRequestObj);
        }

        // This extra wrapper makes the whole field list the single element of the outer array.
        JSONArray jsonArr2 = new JSONArray();

        jsonArr2.put(jsonArr);

        return jsonArr2.toString();
    }

}
