/*
 * Posts a four-element array built from the String array in _messageData. Entries 0 and 3 stay
 * strings and entries 1 and 2 are parsed to integers. For example, {"a","1","2","b"} becomes
 * ["a",1,2,"b"].
 */
package com.tm.mms.TeleMessageClientApp.server.network.requests;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMNetorkManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import org.json.JSONArray;

public class SilentRetrieveCredentialsRequest extends TMRequest {

	public SilentRetrieveCredentialsRequest(Context context, ITMRequest listener, ITMNetorkManager networkManagerListener) {
		super(context, listener, networkManagerListener);
	}

	@Override
	protected void preExecute() throws Exception {
		String[] arr = (String[]) _messageData;
		JSONArray array = new JSONArray();
		array.put(arr[0]);
		// A non-numeric entry throws NumberFormatException, and an array shorter than four throws
		// ArrayIndexOutOfBoundsException; both escape preExecute.
		array.put(Integer.parseInt(arr[1]));
		array.put(Integer.parseInt(arr[2]));
		array.put(arr[3]);

		_postString = array.toString();
	}
}
