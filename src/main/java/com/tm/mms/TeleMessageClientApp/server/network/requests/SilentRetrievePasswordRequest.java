/*
 * Posts the first two strings of the array in _messageData as a JSON array. Further entries are
 * ignored, and fewer than two throws ArrayIndexOutOfBoundsException.
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class SilentRetrievePasswordRequest extends TMRequest {

	public SilentRetrievePasswordRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		String[] arr = (String[]) _messageData;
		JSONArray array = new JSONArray();
		array.put(arr[0]);
		array.put(arr[1]);

		_postString = array.toString();
	}
}
