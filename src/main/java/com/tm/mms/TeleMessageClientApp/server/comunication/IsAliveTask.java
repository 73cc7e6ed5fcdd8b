/*
 * Asks the server, through TMNetworkManager, whether a list of numbers is alive, and reports to
 * the caller through onPostExecute with code IS_ALIVE. run can show a modal spinner first; both
 * callbacks dismiss it and pass postExecuteParams back unchanged. On failure the caller still gets
 * a result, with every number marked false.
 */
package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.app.ProgressDialog;
import android.content.Context;

import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IsAliveTask implements ITMRequest {

	private static final String TAG = "IsAliveTask";
	/**
	 * Tells the caller's onPostExecute which task produced the result.
	 */
	public final static int IS_ALIVE = 9;
    public static String lock = "";
	
	private IPostExecute callerObj;
	private Context context;
	private boolean isShowProgDlg = false;
	private ProgressDialog progDailog = null;
	private List<String> numbersToVerify = null;
	private List<Object> postExecuteParams;

	public IsAliveTask(IPostExecute callerObj, Context context, boolean isShowProgDlg, List<String> numbersToVerify, List<Object> postExecuteParams) {
		super();
		this.callerObj = callerObj;
		this.context = context;
		this.isShowProgDlg = isShowProgDlg;
		// A copy, so later changes to the caller's list affect neither the request nor the failure
		// map; a null list throws NullPointerException here.
		this.numbersToVerify = new ArrayList<String>(numbersToVerify);
		this.postExecuteParams = postExecuteParams;
	}

	@Override
	public void onSuccess(TMRequest request, Object res) {
		// progDailog is created only in run, so the callbacks rely on run having been called
		// first.
		if(isShowProgDlg)
			progDailog.dismiss();
		callerObj.onPostExecute(IS_ALIVE, res, postExecuteParams);
	}

	@Override
	public void onFailure(TMRequest request, Object res) {
		// Failing on ["a", "b"] reports {a=false, b=false}; duplicate numbers collapse into one
		// key.
		HashMap<String, Boolean> verifiedNumbersResult = new HashMap<String, Boolean>();
		if(isShowProgDlg)
			progDailog.dismiss();
		for (String number : numbersToVerify){
			verifiedNumbersResult.put(number, false);
		}
		callerObj.onPostExecute(IS_ALIVE, verifiedNumbersResult, postExecuteParams);
	}
	
	
	public void run()
	{
		// Create a Progress bar for waiting for server's response
		if(isShowProgDlg)
		{
			progDailog = new ProgressDialog(context);
			progDailog.setMessage("Verifying recipients...");
			progDailog.setIndeterminate(false);
			progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the dialog stays until a network callback dismisses it.
			progDailog.setCancelable(false);
			progDailog.show();
		}

		TMNetworkManager.getInstance().isAliveRequest(context, this, numbersToVerify);


	}


}
