/*
 * Posts a password-reset body made of the user name from _messageData followed by the constant 2,
 * e.g. ["name",2]. Before building the body it stores the current time in milliseconds, as text,
 * in the static BillingManager.currentSmsID.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.BillingManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class ResetPasswordRequest extends TMRequest {

	public ResetPasswordRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		String userName = (String) _messageData;
		// The timestamp overwrites any earlier value of the shared BillingManager.currentSmsID.
		// The body built below does not contain it.
		String idToSend = String.valueOf(System.currentTimeMillis());
		BillingManager.currentSmsID = idToSend;
		JSONArray postData = new JSONArray();
		postData.put(userName);
		postData.put(2);
		_postString = postData.toString();
	}
	
}
