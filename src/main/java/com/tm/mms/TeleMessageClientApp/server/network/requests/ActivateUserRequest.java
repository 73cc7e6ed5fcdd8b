package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Sends a billing authentication request built from two strings, retrying up to three times on
 * failure.
 */
public class ActivateUserRequest extends TMRequest {

    /**
     * Constructor
     *
     * @param context                The context of the bloc.
     * @param listener               Listener for getting post exe.
     * @param networkManagerListener The network manger listener
     */
    public ActivateUserRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    @Override
    protected void preExecute() throws Exception {
        // _messageData must be a String array with at least two entries; a shorter array throws
        // before anything is posted.
        String[] data = (String[]) _messageData;
        BillingAuthenticationReq req = new BillingAuthenticationReq(data[0], data[1]);
        _postString = req.toJson();
    }


    @Override
    protected void postExecute() throws Exception {
        // The parsed response is not kept here.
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
}
