/*
 * Fetches the signed-in user's profile fields and copies the phone number, first and last name and
 * email into preferences. preRun sends the builder's base request with no parameters, and postRun
 * reads the userFields array only when IP messaging support is enabled.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMGetUserDetails extends TMRequest {

    public TMGetUserDetails(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);

    }

    @Override
    protected void preRun() throws Exception {
        JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
        _postString = requestBuilder.getRequest().toString();
    }
    
    @Override
    protected void postRun() throws Exception {
        // When IP messaging is not supported the response is ignored and no preference changes.
        if (CommonUtils.getInstance(_context).getSupportIpMessaging()) {
            JSONObject userDetails = this.getJasonObject();
            JSONArray array = new JSONArray();
            // Each entry is expected to be an object with name and value keys; at most one of the
            // name checks below matches a given entry.
            array = userDetails.getJSONArray("userFields");

            for (int i = 0; i < array.length(); i++) {
                // A JSONException on one entry, such as a missing name or value, is logged and the
                // loop moves on to the next entry, so fields already stored are kept.
                try {
                    if (array.get(i) != null && array.getJSONObject(i) != null) {
                        if (array.getJSONObject(i).getString("name").equals("MOBILE")) {
                            String myPhone = array.getJSONObject(i).getString("value");
                            PrefManager.setStringPref(_context, R.string.my_phone_number, myPhone);
                        }
                        if (array.getJSONObject(i).getString("name").equals("FIRST_NAME")) {
                            String firsName = array.getJSONObject(i).getString("value");
                            // A value equal to the text null, in any case, is stored as an empty
                            // string instead.
                            if (!firsName.equalsIgnoreCase("null"))
                                PrefManager.setStringPref(_context, R.string.first_name, firsName);
                            else
                                PrefManager.setStringPref(_context, R.string.first_name, "");
                        }
                        if (array.getJSONObject(i).getString("name").equals("LAST_NAME")) {
                            // optString returns an empty string rather than throwing when value is
                            // missing, so LAST_NAME is then cleared instead of skipped.
                            String lastName = array.getJSONObject(i).optString("value");
                            if (!lastName.equalsIgnoreCase("null"))
                                PrefManager.setStringPref(_context, R.string.last_name, lastName);
                            else
                                PrefManager.setStringPref(_context, R.string.last_name, "");
                        }
                        if (array.getJSONObject(i).getString("name").equals("EMAIL")) {
                            String email = array.getJSONObject(i).getString("value");
                            // Unlike the names, the email is stored exactly as received.
                            PrefManager.setStringPref(_context, R.string.email, email);
                        }
                    }
                } catch (JSONException e) {
                    android.util.Log.d("TMGetUserDetails" , "null value in json array");
                }
            }
        }
    }


    @Override
    protected void dumpResponse() {
        String response = (String) _messageData;
        // Same redaction as TMGetSiblingsRequest: Password and Username values, in any case, are
        // replaced by **** before the response is traced.
        Pattern p = Pattern
                .compile("\"(?i)(Password|Username|password|username)\"\\s*:\\s*\"[^\"]*\"");
        Matcher m = p.matcher(response);
        String result = m.replaceAll("\"$1\":\"****\"");
        com.tm.mms.TeleMessageClientApp.data.Log.bigNetworkTrace(this.getClass().getName(), "execute ; response ="
                + result);
    }
}
