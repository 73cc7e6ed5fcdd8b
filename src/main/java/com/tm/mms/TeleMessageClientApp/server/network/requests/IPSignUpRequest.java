/*
 * Builds the JSON body for an IP sign-up from the phone number held in _messageData. preExecute
 * makes four field objects: user type, mobile, app and username. Each has the same class tag, a
 * field name, null options, a one-element values array and the current time in milliseconds. The
 * number fills both the MOBILE and the USERNAME fields. The four objects go into one array, which
 * is wrapped in an outer array, and the resulting string becomes _postString for the base request
 * to send.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPSignUpRequest extends TMRequest {

	/**
	 * Written under the "class" key of every field object, so all four fields carry the same type
	 * string.
	 */
	public static final String CLASS_NAME = "telemessage.web.services.UserField";
	public static final String JSON_CLASS = "class";
	public static final String JSON_NAME = "name";
	public static final String JSON_OPTIONS = "options";
	public static final String JSON_DATE = "date";
	public static final String JSON_MOBILE = "MOBILE";
	public static final String JSON_USER_TYPE = "USER_TYPE";
	public static final String JSON_APP = "APP";
	public static final String JSON_USERNAME = "USERNAME";
	public IPSignUpRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		// _messageData must hold a String at this point; any other type throws ClassCastException,
		// which escapes through the declared throws Exception.
		final String number = (String) _messageData;
		
		//prepare usertype json
		JSONObject userTypeJson = new JSONObject();
		JSONArray userTypeValues = new JSONArray();
		userTypeValues.put(Definitions.IP_USER_TYPE);
		userTypeJson.put(JSON_CLASS, CLASS_NAME);
		userTypeJson.put(JSON_NAME, JSON_USER_TYPE);
		// org.json's put with a null value removes the key instead of storing it, so "options"
		// does not appear in the output.
		userTypeJson.put(JSON_OPTIONS, null);
		userTypeJson.put("values", userTypeValues);
		// Each field reads the clock separately, so the four dates can differ by a few
		// milliseconds.
		userTypeJson.put(JSON_DATE, System.currentTimeMillis());
		
		//prepare mobile number json
		JSONObject mobileJson = new JSONObject();
		JSONArray mobileValues = new JSONArray();
		mobileValues.put(number);
		mobileJson.put(JSON_CLASS, CLASS_NAME);
		mobileJson.put(JSON_NAME, JSON_MOBILE);
		mobileJson.put(JSON_OPTIONS, null);
		mobileJson.put("values", mobileValues);
		mobileJson.put(JSON_DATE, System.currentTimeMillis());
		
		//prepare APP json
		JSONObject appJson = new JSONObject();
		JSONArray appValues = new JSONArray();
		appValues.put(Definitions.JSON_ANDROID_PHONE_APP);
		appJson.put(JSON_CLASS, CLASS_NAME);
		appJson.put(JSON_NAME, JSON_APP);
		appJson.put(JSON_OPTIONS, null);
		appJson.put("values", appValues);
		appJson.put(JSON_DATE, System.currentTimeMillis());
		
		//prepare USERNAME json
		JSONObject usernameJson = new JSONObject();
		JSONArray usernameValues = new JSONArray();
		usernameValues.put(number);
		usernameJson.put(JSON_CLASS, CLASS_NAME);
		usernameJson.put(JSON_NAME, JSON_USERNAME);
		usernameJson.put(JSON_OPTIONS, null);
		usernameJson.put("values", usernameValues);
		usernameJson.put(JSON_DATE, System.currentTimeMillis());
		
		JSONArray array = new JSONArray();
		array.put(userTypeJson);
		array.put(mobileJson);
		array.put(appJson);
		array.put(usernameJson);

		// The extra wrapping makes the body a one-element array whose only item is the field list,
		// e.g. [[{userType},{mobile},{app},{username}]].
		JSONArray request = new JSONArray();
		request.put(array);
		_postString = request.toString();
	}
}
