package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;
import android.util.Pair;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.gcm.NetworkRequest;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Updates the user's details on the server: one user field per (name, value) pair, such as
 * FIRST_NAME, LAST_NAME and EMAIL. The listener gets null when the server took them, or the
 * server's description of why it refused them.
 */
public class TMUpdateUserRequest extends TMRequest {

	public TMUpdateUserRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		// _messageData holds the ArrayList of (name, value) pairs.
		ArrayList<Pair<String, String>> params = (ArrayList<Pair<String, String>>) _messageData;
		JSONArray userFields = new JSONArray();
		for (Pair<String, String> param : params) {
			userFields.put(NetworkRequest.createUserField(param.first, param.second));
		}

		JsonIPRequestBuilder requestBuilder = new JsonIPRequestBuilder(_context);
		requestBuilder.put(userFields);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		JSONObject json = new JSONArray((String) _messageData).getJSONObject(0);
		int resultCode = json.getInt("resultCode");
		if (resultCode == 0) {
			_messageData = null;
		} else if (resultCode == 44 || resultCode == 45) {
			// A deleted or disabled user: handled as every request handles it, and reported as a
			// failure.
			getJasonObject();
		} else {
			// A refused field, e.g. an e-mail that another user has: the description is shown.
			_messageData = json.optString("resultDescription");
		}
	}
}
