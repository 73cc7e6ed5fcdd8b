/*
 * Server command that clears the stored PIN and hint, resets the hint choice to index 0 and
 * unlocks the app, then broadcasts RESET_PIN_CODE. Only when PIN protection is enabled does it
 * also raise the reset pop-up flag and, in the foreground, send a settings broadcast. The
 * confirmation to the server goes out in every case.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;

public class IPResetPINCodeCmd extends Command {
	private static final String CLASS_NAME = "ResetPINCodeCmd";


	public IPResetPINCodeCmd(Context context) {
		super(context, CLASS_NAME, commandServerID.RESET_PIN);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "IP Reset PIN Started");
		// The settings are cleared before the RESET_PIN_CODE broadcast, so receivers see the reset
		// state.
		ServerSettings.getInstance(mContext).setPINCode(mContext, "");
		ServerSettings.getInstance(mContext).setHint(mContext, "");
		ServerSettings.getInstance(mContext).setChooseHintIndex(mContext, 0);
		ServerSettings.getInstance(mContext).setLockedApplication(mContext, false);
		Log.d(CLASS_NAME, "IP Reset PIN Finished");
		Intent intent = new Intent("com.tm.mms.RESET_PIN_CODE");
		mContext.sendBroadcast(intent);		
		
		// With the PIN code enabled, dialog flag SHOW_RESET_PIN_POPUP is set, and in the foreground a
		// SETTINGS_CHANGED broadcast with EXTRA IP_RESET_PINCODE is also sent.
		if(CommonUtils.isPincodeEnabled(mContext)) {
			DialogManager.turnOnFlag(mContext, DialogManager.SHOW_RESET_PIN_POPUP);
			if(ActivityHelper.isAppOnForeground) {
				Intent updateIntent = new Intent("com.tm.mms.SETTINGS_CHANGED");
				updateIntent.putExtra("EXTRA", IActivity.IP_RESET_PINCODE);
				mContext.sendBroadcast(updateIntent);
			}
		}
		confirmCommand(mContext, -1);		
	}

}
