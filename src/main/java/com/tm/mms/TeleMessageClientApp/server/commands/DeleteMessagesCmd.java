/*
 * Server command registered as DELETE_MESSAGES that clears the conversations table and confirms to
 * the server with status -1 once the user notice is sent or flagged.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

/**
 * Deletes all conversations, then notifies the user: a broadcast with EXTRA DELETE_MESSAGE in the foreground,
 * otherwise a stored flag.
 */
public class DeleteMessagesCmd extends Command {
	private static final String CLASS_NAME = "DeleteMessagesCommand";

	public DeleteMessagesCmd(Context context) {
		super(context, CLASS_NAME, commandServerID.DELETE_MESSAGES);
	}

	@Override
	public void run() {
		
		Log.d(CLASS_NAME, "Start to delete messages from DB");

		Uri uri = UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI;
		// Null selection and arguments apply the delete to every row at the conversations URI;
		// unlike in WipeMessagesCmd, the URI is used without the IP parameter appended.
		SqliteWrapper.delete(mContext,
				mContext.getContentResolver(), uri,
				null, null);
		
		if (ActivityHelper.isAppOnForeground) {
			Log.d(CLASS_NAME, "App is onForeGround, show Delete messages pop-up");
			Intent updateIntent = new Intent("com.tm.mms.SETTINGS_CHANGED");
			updateIntent.putExtra("EXTRA", IActivity.DELETE_MESSAGE);
			mContext.sendBroadcast(updateIntent);
		}
		else {
			Log.d(CLASS_NAME, "App is on background, Set Delete messages pop-up flag");
			PrefManager.setBooleanPref(mContext, R.string.show_delete_pop_up, true);
		}
		Log.d(CLASS_NAME, "Finish to delete messages from DB");
		// The confirmation comes after the delete and the notice, so the server hears back only
		// when both are done.
		confirmCommand(mContext, -1);
	}
}
