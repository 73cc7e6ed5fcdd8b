package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.gcm.JsonRequestBuilder;
import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Sends the app version of the signed-in user: [login, version].
 */
public class TMUpdateVersionRequest extends TMRequest {

	private String _version;

	public TMUpdateVersionRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener, String version) {
		super(context, listener, networkManagerListener);
		_version = version;
	}

	@Override
	protected void preExecute() throws Exception {
		JsonRequestBuilder requestBuilder = new JsonRequestBuilder(_context);
		requestBuilder.put(_version);
		_postString = requestBuilder.getRequest().toString();
	}

	@Override
	protected void postRun() throws Exception {
		// A non-zero result code becomes the status code, so the listener gets onFailure.
		getJasonObject();
	}
}
