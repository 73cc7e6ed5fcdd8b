/*
 * Requests pending updates for the signed-in user by posting a one-element array holding an
 * IPDeviceAuthenticationDetails object with the stored credentials and device identifier.
 * postExecute parses the reply through the overridden getJasonObject and then shows dialog 32
 * through TMDialogManager. getJasonObject reads the resultCode of the first array element, updates
 * the trial-ended preference and logs out on some codes.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserUpdatesRequest extends TMRequest  {


    public GetUserUpdatesRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);

    }

    @Override
    protected void preExecute() throws Exception {

        String userName = TMCredentialsStore.getInstance().userName(_context);
        String userPassword = TMCredentialsStore.getInstance().password(_context);


        JSONObject clientIdentity = new JSONObject();
        clientIdentity.put("username", userName);
        clientIdentity.put("password", userPassword);
        String userClientId = CommonUtils.getIdentifier(_context);
        clientIdentity.put("identifier", userClientId);
        clientIdentity.putOpt("class", "telemessage.web.services.IPDeviceAuthenticationDetails");

        JSONArray clientDetails = new JSONArray();
        clientDetails.put(clientIdentity);

        // [ { user details } ]
        _postString = clientDetails.toString();
    }

    @Override
    protected void postExecute() throws Exception {
        getJasonObject();

        // Shown whenever parsing does not throw, including when getJasonObject returned null for a
        // nonzero result code.
        TMDialogManager.ShowDialog(_context, 32);
    }

    /**
     * Parses the response and handles its result code.
     *
     * @return the command json object, or null when the server returned an error
     * @throws Exception
     */
    @Override
    protected JSONObject getJasonObject() throws Exception {

        JSONObject res = null;

        // Expects the raw response as a JSON array string whose first element is an object with an
        // integer resultCode; any other shape throws JSONException.
        JSONArray outerArray = new JSONArray((String) _messageData);

        // get the command json object
        JSONObject temp = outerArray.getJSONObject(0);

        // get the error code of the command.
        int serverRes = temp.getInt("resultCode");

        // 0 clears the trial-ended flag and returns the object. Any other code is kept in
        // _statusCode and the method returns null.
        if (serverRes == 0) {
            PrefManager.setBooleanPref(_context, R.string.trial_ended_bool, false);
            res = temp;
        } else {

            _statusCode = serverRes;

            // Codes 45, 37 and 44 call logout, and 55 sets the trial-ended flag. Other nonzero
            // codes only set _statusCode.
            switch (_statusCode) {
                case 45:
                case 37:
                case 44:
                    logout();
                    break;
                case 55:
                    PrefManager.setBooleanPref(_context, R.string.trial_ended_bool, true);
                    break;
            }

        }

        return res;
    }

}
