package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The management asks to take over this user. The user answers in the claim dialog, and the
 * dialog's buttons send the answer (ActivityHelperBase.handleClaimUser), so this command only
 * raises the dialog and lets the command queue go on.
 */
public class ClaimUserCommand extends Command {
	private static final String CLASS_NAME = "ClaimUserCommand";

	public ClaimUserCommand(Context context) {
		super(context, CLASS_NAME, commandServerID.CLAIM_USER);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "claim user, show the claim dialog");
		// The flag is kept until the dialog is shown, so a claim that arrives in the background is
		// asked on the next screen.
		TMDialogManager.ShowDialog(mContext, TMDialogManager.SHOW_CLAIM_USER);
		EventBus.getDefault().post(new CommunicateEvent());
	}
}
