package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.billing.json.BillingAuthenticationReq;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body for the IP messaging requests: the first element also names this device
 * ("identifier"), so the server can tell the user's devices apart.
 */
public class JsonIPRequestBuilder extends JsonRequestBuilder {

	private static final String TAG = "JsonIPRequestBuilder";

	public JsonIPRequestBuilder(Context context) {
		super(context);
		JSONObject identity = getRequest().optJSONObject(0);
		if (identity != null) {
			putIdentifier(context, identity);
		}
	}

	/**
	 * The body of the add-user request of the voice and video server: the device login as a single
	 * JSON object, not wrapped in an array.
	 */
	public static JSONObject buildAddWebRTcRequest(Context context) {
		String userName = TMCredentialsStore.getInstance().userName(context);
		String password = TMCredentialsStore.getInstance().password(context);
		JSONObject identity = new BillingAuthenticationReq(userName, password).getJsonObject();
		if (identity == null) {
			identity = new JSONObject();
		}
		putIdentifier(context, identity);
		return identity;
	}

	private static void putIdentifier(Context context, JSONObject identity) {
		try {
			identity.put("identifier", CommonUtils.getIdentifier(context));
		} catch (JSONException e) {
			Log.e(TAG, "putIdentifier", e);
		}
	}
}
