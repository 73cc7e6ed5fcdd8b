package com.tm.mms.TeleMessageClientApp.server.comunication;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;

/**
 * Tells the server which app version the signed-in user runs. Screens call it on every resume; the
 * version is sent once per process run, and again on a later resume when sending failed.
 */
public class TMUpdateVersionManager implements ITMRequest {

	private static final String TAG = "TMUpdateVersionManager";

	private static TMUpdateVersionManager _instance;

	private Context _context;
	private TMRequest _request = null;
	private boolean _versionSent = false;

	private TMUpdateVersionManager(Context context) {
		_context = context;
	}

	/**
	 * Screens ask for it while they are constructed, before they have a base context, so the
	 * instance keeps the application's context.
	 */
	public static synchronized TMUpdateVersionManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new TMUpdateVersionManager(TeleMessageApp.getTeleMessageAppContext());
		}
		return _instance;
	}

	/**
	 * Sends the version name unless it was already sent, a send is running, or no user is signed
	 * in.
	 */
	public void sendingVersionNumberToServer() {
		if (_versionSent || _request != null) {
			return;
		}
		if (!PrefManager.getBooleanPref(_context, R.string.signin_is_activated_key, false)) {
			return;
		}
		String version;
		try {
			version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "sendingVersionNumberToServer", e);
			return;
		}
		Log.d(TAG, "sending version " + version);
		_request = TMNetworkManager.getInstance().sendVersionNumberToServer(_context, this, version);
	}

	@Override
	public void onSuccess(TMRequest request, Object res) {
		_request = null;
		_versionSent = true;
	}

	@Override
	public void onFailure(TMRequest request, Object res) {
		Log.d(TAG, "sending the version failed: " + res);
		_request = null;
	}
}
