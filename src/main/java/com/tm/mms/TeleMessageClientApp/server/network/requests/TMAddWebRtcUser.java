/*
 * Registers a WebRTC user, using the preRun and postRun hooks rather than preExecute and
 * postExecute. preRun builds the body with JsonIPRequestBuilder, and addCustomHeaders marks it as
 * JSON. postRun checks the response through getJasonObject and, on success, replaces _messageData
 * with a map holding username and token.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonIPRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class TMAddWebRtcUser extends TMRequest {
	public TMAddWebRtcUser(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preRun() throws Exception {
		_postString = JsonIPRequestBuilder.buildAddWebRTcRequest(_context).toString();
	}
	
	@Override
	protected void postRun() throws Exception {
		// A null result leaves _messageData as the raw response text.
		JSONObject res = getJasonObject();
		if (res != null) {
			// getString throws JSONException if either key is missing from a successful response.
			String username = res.getString("username");
			String token = res.getString("token");
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("username", username);
			data.put("token", token);
			_messageData = data;
		}
	}
	
	@Override
	protected void addCustomHeaders(HttpURLConnection connection) {
		connection.addRequestProperty("Content-type", "application/json");
	}
	
	@Override
	protected JSONObject getJasonObject() throws Exception {
		// Parses the raw response text still held in _messageData.
		JSONObject res = new JSONObject((String) _messageData);
		int resultCode = res.getInt("resultCode");
		// A nonzero resultCode is copied into _statusCode and null is returned. Code 45 also calls
		// handleUserDisabled, but only when IP messaging is supported.
		if (resultCode != 0) {
			_statusCode = resultCode;
			// 45: the user is disabled
			if (_statusCode == 45) {
				if (CommonUtils.getInstance(_context).getSupportIpMessaging()) {
					handleUserDisabled();
				}
			}
			return null;
		}
		return res;
	}
}
