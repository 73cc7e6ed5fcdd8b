/*
 * Takes the first two strings of the array in _messageData, in order, as the two constructor
 * arguments of BillingAuthenticationReq, and posts that object's toJson output as the body.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

public class SilentUpdatePasswordRequest extends TMRequest {

	public SilentUpdatePasswordRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		// The array needs at least two entries, or array[1] throws ArrayIndexOutOfBoundsException.
		String[] array = (String[]) _messageData;
		BillingAuthenticationReq updateUser = new BillingAuthenticationReq(array[0], array[1]);
		_postString = updateUser.toJson();
	}
	
	
}
