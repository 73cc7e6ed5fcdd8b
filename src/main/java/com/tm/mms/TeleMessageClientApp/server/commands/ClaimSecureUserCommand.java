package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateEvent;
import com.tm.mms.TeleMessageClientApp.utils.TMDialogManager;

import org.greenrobot.eventbus.EventBus;

/**
 * The secure-messages variant of ClaimUserCommand: raises the secure claim dialog, whose buttons
 * send the answer (ActivityHelperBase.handleClaimSecureUser), and lets the command queue go on.
 */
public class ClaimSecureUserCommand extends Command {
	private static final String CLASS_NAME = "ClaimSecureUserCommand";

	public ClaimSecureUserCommand(Context context) {
		super(context, CLASS_NAME, commandServerID.CLAIM_SECURE_USER);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "claim secure user, show the claim dialog");
		TMDialogManager.ShowDialog(mContext, TMDialogManager.SHOW_CLAIM_SECURE_USER);
		EventBus.getDefault().post(new CommunicateEvent());
	}
}
