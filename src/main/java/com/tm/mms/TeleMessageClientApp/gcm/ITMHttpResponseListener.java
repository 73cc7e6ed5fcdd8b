package com.tm.mms.TeleMessageClientApp.gcm;

import org.apache.http.HttpResponse;

/**
 * Receives the results of TMConnect (the response) and of TMHttpResponseToString (its body as
 * text).
 */
public interface ITMHttpResponseListener {

	void onTMGotHttpResponse(HttpResponse response);

	void onTMHttpResponseToStringFinish(String response);
}
