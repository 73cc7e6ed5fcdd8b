/*
 * Extends the authentication request to update one user field. The constructor builds a field from
 * the given name and value, stamped with the current milliseconds. toJson emits the authentication
 * object followed by an array holding that field.
 */
package com.tm.mms.TeleMessageClientApp.billing.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingUpdateUserReq extends BillingAuthenticationReq {

    BillingUserField _userField = null;

    public BillingUpdateUserReq(String userName, String password, String name, String value){
        super(userName, password);
        String date = "" + System.currentTimeMillis();

         _userField = new BillingUserField(BillingUserField.CLASS_NAME, date,
                name, null, value);
    }

    /**
     * Replaces the parent's one-element form, so the result looks like [{auth object}, [{field
     * object}]].
     */
    @Override
    public String toJson() {

        JSONObject authJsonObj = getJsonObject();
        JSONObject userFieldJsonObj = _userField.getJsonObject();

        JSONArray updateArr = new JSONArray();
        JSONArray userFiledArr = new JSONArray();
        userFiledArr.put(userFieldJsonObj);

        updateArr.put(authJsonObj);
        updateArr.put(userFiledArr);

        return updateArr.toString();

    }
}
