/*
 * Server command that deletes all conversations and all groups, logs the counts and confirms with
 * status -1. It reports as DELETE_MESSAGES, the same server id as DeleteMessagesCmd, so the
 * confirmation does not tell the two apart.
 */
package com.tm.mms.TeleMessageClientApp.server.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityHelper;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.DialogManager;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class WipeMessagesCmd extends Command {
	private static final String CLASS_NAME = "WipeMessagesCmd";

	public WipeMessagesCmd(Context context) {
		super(context, CLASS_NAME, commandServerID.DELETE_MESSAGES);
	}

	@Override
	public void run() {
		Log.d(CLASS_NAME, "deleting messages, groups and contacts");

        // Flag SHOW_WIPE_POPUP and the foreground broadcast with EXTRA WIPE_MESSAGES go out before any delete, whereas
        // DeleteMessagesCmd notifies after its delete.
        DialogManager.turnOnFlag(mContext, DialogManager.SHOW_WIPE_POPUP);

        // Unlike in DeleteMessagesCmd, the flag above is set whether or not the app is in the
        // foreground; the broadcast is only added in the foreground.
        if(ActivityHelper.isAppOnForeground) {
            Log.d(CLASS_NAME, "App is onForeGround, show Delete messages pop-up");
            Intent updateIntent = new Intent("com.tm.mms.SETTINGS_CHANGED");
            updateIntent.putExtra("EXTRA", IActivity.WIPE_MESSAGES);
            mContext.sendBroadcast(updateIntent);
        }

        int deleteContacts = 0;
        int deleteGropsContacts = 0;

		Uri uri = UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI;

		// appendIPParameter adds a query parameter to the conversations URI before the delete;
		// null selection and arguments remove every matching row, and the returned row count is
		// only logged.
		int deleteThreads = SqliteWrapper.delete(mContext,
				mContext.getContentResolver(), CommonUtils.appendIPParameter(uri),
				null, null);

        uri = TMAppContentProvider.TM_GROUPS_CONTENT_URI;

        // Groups are deleted through the plain URI, with no IP parameter; the count is only
        // logged.
        int deleteGroups =  SqliteWrapper.delete(mContext,
                mContext.getContentResolver(), uri,
                null, null);

		Log.d(CLASS_NAME, "deleted " + deleteThreads + " threads, " + deleteGroups + " groups, " + deleteContacts + " contacts and " + deleteGropsContacts + " group contacts");
        Log.d(CLASS_NAME, "Finish to delete messages from DB");
        // The confirmation follows both deletes and the log line.
        confirmCommand(mContext, -1);
	}
}
