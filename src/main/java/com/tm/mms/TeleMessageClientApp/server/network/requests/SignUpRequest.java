/*
 * Builds a sign-up body by passing the number from _messageData, together with three fixed string
 * arguments, to BillingSignupReq; its toJSON output becomes _postString for the base request to
 * post.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingSignupReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class SignUpRequest extends TMRequest {
    public SignUpRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
        super(context, listener, networkManagerListener);
    }

    @Override
    protected void preExecute() throws Exception {
        // _messageData must hold a String here, or the cast throws ClassCastException out of
        // preExecute.
        String number = (String) _messageData;
        BillingSignupReq signUpReq = new BillingSignupReq("274", number, "65536", "US");
        _postString = signUpReq.toJSON();
    }
}
