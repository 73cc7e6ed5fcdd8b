package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONArray;

/**
 * Builds a request body: a JSON array whose first element is the login of the stored user
 * (username and password), followed by the values put in, in the order they are put.
 */
public class JsonRequestBuilder {

	private JSONArray _request;

	public JsonRequestBuilder(Context context) {
		_request = new JSONArray();
		String userName = TMCredentialsStore.getInstance().userName(context);
		String password = TMCredentialsStore.getInstance().password(context);
		// null when the login object could not be built; the server then refuses the request.
		_request.put(new BillingAuthenticationReq(userName, password).getJsonObject());
	}

	/**
	 * Appends one value. A null value is sent as a JSON null and keeps its position.
	 */
	public void put(Object value) {
		_request.put(value);
	}

	public JSONArray getRequest() {
		return _request;
	}
}
