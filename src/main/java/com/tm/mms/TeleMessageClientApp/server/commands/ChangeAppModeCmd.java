/*
 * Server command that switches the app to ENHANCED when built with isUpgrade, otherwise to BASIC.
 * run stores the mode, records the switch time and starts MsgTransferService. It then rewrites the
 * popup mark-read preference for the mode and sends the confirmation. When that confirmation
 * succeeds, onSuccess either asks the foreground UI for the upgrade pop-up or leaves a restart
 * flag for later.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MsgTransferService;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;

public class ChangeAppModeCmd extends Command {
	private static final String CLASS_NAME = "ChangeAppModeCmd";
	private  boolean isUpgrade;

	public ChangeAppModeCmd(Context context, boolean isUpgrade) {
		super(context, CLASS_NAME, commandServerID.CHANGE_TYPE);
		this.isUpgrade = isUpgrade;
	}

	public void run() {
		Log.d(CLASS_NAME, "Changing application mode Started");

		ServerSettings.appMode mode;
		if(isUpgrade){
			mode = ServerSettings.appMode.ENHANCED;
		}else{
			mode = ServerSettings.appMode.BASIC;
		}
		
		ServerSettings.getInstance(mContext).setApplicationMode(mContext,
						mode);
		Log.d(CLASS_NAME, "Going to start MsgTransferService");
		// The switch time is stored in milliseconds since the epoch, whether the new mode is
		// ENHANCED or BASIC.
		long date = System.currentTimeMillis();
		PrefManager.setLongPref(mContext.getApplicationContext(), R.string.pref_enhanced_mode_date, date);
		Intent intent = new Intent(mContext.getApplicationContext(), MsgTransferService.class);
		mContext.startService(intent);

		updateApplicationSettings(mode);
		// Sent last, after all local changes; this command is the request callback, so the
		// server's reply comes back to onSuccess or onFailure here.
		confirmCommand(mContext, -1);
		Log.d(CLASS_NAME, "Changing application mode Finished");
	}

	@Override
	public void onSuccess(TMRequest request, Object res) {

		// In the foreground, a SETTINGS_CHANGED broadcast with EXTRA APP_UPGRADE asks for the upgrade pop-up
		// now. Otherwise a restart flag is stored so the pop-up can be shown later.
		if (ActivityHelper.isAppOnForeground) {
			Log.d(CLASS_NAME, "App is onForeGround, show upgrade pop-up");
			Intent updateIntent = new Intent(
					"com.tm.mms.SETTINGS_CHANGED");
			updateIntent.putExtra(
					"EXTRA",
					IActivity.APP_UPGRADE);
			mContext.sendBroadcast(updateIntent);

		} else {
			Log.d(CLASS_NAME, "App is on background, Set upgrade pop-up flag");
			PrefManager.setBooleanPref(mContext, R.string.is_restart_needed, true);
		}
		// The parent call posts CommunicateEvent after the pop-up handling above.
		super.onSuccess(request, res);
	}
	
	public void updateApplicationSettings(ServerSettings.appMode mode) {


		// Only ENHANCED turns popup mark-read off; BASIC, UNKNOWN and any other mode turn it on.
		switch (mode) {
		case ENHANCED:
			Log.d("updateApplicationSettings", "ENHANCED");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, false);
			break;
		case BASIC:
			Log.d("updateApplicationSettings", "BASIC");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);

			break;
		case UNKNOWN:
			Log.d("updateApplicationSettings", "UNKNOWN");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);
			break;
		default:
			Log.d("updateApplicationSettings", "DEFAULT");
			PrefManager.setBooleanPref(mContext, R.string.pref_popup_mark_read_key, true);
		}
	}

}
