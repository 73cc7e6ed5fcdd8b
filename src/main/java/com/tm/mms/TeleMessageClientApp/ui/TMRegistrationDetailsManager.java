/*
 * Sends the registration detail pairs to the server through TMNetworkManager and reports the reply
 * as a short toast. A non-null success parameter is shown as the message text, and a failure shows
 * a fixed general error.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Class that lets the registration details interact with the TM server via {@link TMNetworkManager}
 */
public class TMRegistrationDetailsManager  implements ITMRequest {
	private Context mContext;

	 public TMRegistrationDetailsManager(Context context){
		 mContext= context;
	 }
	
	 public void startRegistrationDetails(ArrayList<Pair<String, String>> parameters){
		 // Passes itself as the ITMRequest callback, so onSuccess or onFailure receives the
		 // result.
		 TMNetworkManager.getInstance().updateUserRequestRequest(mContext,this,parameters);
	 }

	 public void onSuccess(TMRequest request, Object param) {
			// Any non-null success parameter is cast to String and shown; a null one shows
			// nothing.
			if (param != null) {
				String errorMessage = (String)param;
				showErrorMessage(errorMessage);
			}
		}

	 public void onFailure(TMRequest request, Object param) {
			showErrorMessage("general error");
		}
	 /**
		 * This method will show an appropriate error msg
		 */
		private void showErrorMessage(String errorMessage) {
			CommonUtils.makeToast(mContext, errorMessage,
					Toast.LENGTH_SHORT);
		}
}
