package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Asks the server to lock the user. Sends the same billing authentication body as
 * CheckLoginRequest; the answer reaches the listener as text, and BillingManager parses it.
 */
public class UpdateUserStatusToLockedRequest extends TMRequest {

	public UpdateUserStatusToLockedRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		// _messageData is {userName, password}.
		String[] data = (String[]) _messageData;
		BillingAuthenticationReq req = new BillingAuthenticationReq(data[0], data[1]);
		_postString = req.toJson();
	}
}
