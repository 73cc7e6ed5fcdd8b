/*
 * Sends a command confirmation as a two-element JSON array. The first element is an
 * IPDeviceAuthenticationDetails object built from the stored username, password and device
 * identifier; the second is a command object carrying the opId passed as message data. The status
 * field, set through setStatus before the request runs, decides the command class. postRun parses
 * the reply with getJasonObject, and getNumberOfTries reports 3.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmCommandRequest extends TMRequest {

    /**
     * -1 by default. Only values of 1 or more switch the command to ClaimUserCommand and add a
     * status entry: setStatus(2) gives {opId, class ClaimUserCommand, status 2}, while 0 or -1
     * gives a plain UserCommand.
     */
    int status = -1;
    /**
     * Filled in preExecute from _messageData, which must be an Integer there. getCommandId returns
     * it, and it is 0 until preExecute runs.
     */
    int opId = 0;

    /**
     * Constructor
     *
     * @param context                The context of the bloc.
     * @param listener               Listener for getting post exe.
     * @param networkManagerListener The network manger listener
     */
    public ConfirmCommandRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {

        super(context, listener, networkManagerListener);
    }


    @Override
    protected void preExecute() throws Exception {
        // [ {user details}, {command} ]

        opId = ((Integer) _messageData);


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

        JSONObject command = new JSONObject();
        try {
            command.put("opId", opId);
            if (status >= 1){
                command.put("class", "telemessage.web.services.settings.ClaimUserCommand");
                command.put("status", status);
            }else

            command.put("class", "telemessage.web.services.settings.UserCommand");

        } catch (Exception ex) {

        }
        clientDetails.put(command);

        _postString = clientDetails.toString();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    protected void postRun() throws Exception {
        getJasonObject();
    }

    /**
     * The numbers of retry when request failed
     *
     * @return numbers of retries.
     */
    @Override
    public int getNumberOfTries() {
        return 3;
    }

    public int getCommandId() {
        return opId;
    }

}
