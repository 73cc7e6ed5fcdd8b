/*
 * Builds a login check body: the message data must be a String array with at least two entries,
 * and the first two are passed to BillingAuthenticationReq, whose JSON becomes the post string
 * sent by the TMRequest base. No response handling is overridden.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class CheckLoginRequest extends TMRequest {


    public CheckLoginRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    @Override
    protected void preExecute() throws Exception {
        String[] data = (String[]) _messageData;
        BillingAuthenticationReq req = new BillingAuthenticationReq(data[0], data[1]);
        _postString = req.toJson();
    }


}
