/*
 * Does background work on split messages, queued through JobIntentService. startService filters an
 * action code and enqueues it. onHandleWork then either searches for split messages and broadcasts
 * that reassembly can be enabled, or clears the stored split-message data from both
 * SplitMsgStorage and the database.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitMsgStorage;
import com.tm.mms.TeleMessageClientApp.data.splitmsg.SplitSmsManager;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.IActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class SplitMessageService extends JobIntentService {

    static void enqueueWork(Context context, Intent work) {
        // JobIntentService needs one fixed job id per service class, and this call supplies it.
        enqueueWork(context, SplitMessageService.class, 1903, work);
    }
    private static final String TAG = "SplitMessageService";

    public static final String ACTION_TO_DO = "action";
    public static final String MESSAGE_DATA = "msgObg";


    public static final int SEARCH_MESSAGES = 1;
    public static final int DELETE_MESSAGES = 2;

    /**
     * The system creates the service through this no-argument constructor.
     */
    public SplitMessageService() {
    }

    public SplitMessageService(String name) {
    }

    public static void startService (Context context, int action ) {
        Log.d(TAG, "startService ; action = " + action);
        // A search is enqueued only when CommonUtils.needReassembly() returns true.
        // DELETE_MESSAGES and any other code are always enqueued.
        if (action != SEARCH_MESSAGES || CommonUtils.needReassembly()) {
            Intent i = new Intent(Intent.ACTION_SYNC, null, context, SplitMessageService.class);
            i.putExtra(ACTION_TO_DO, action);
            enqueueWork(context,i);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra reads as 0, which matches no case, so that work item does nothing.
        final int action = intent.getExtras().getInt(ACTION_TO_DO);
        Log.d(TAG, "onHandleIntent ; action = " + action);
        switch (action) {
            case SEARCH_MESSAGES:
                SplitSmsManager.getInstance().searchForSplitMessages(this);
                Log.d(TAG, "finish search messages");
                // Sent only after searchForSplitMessages returns, so receivers of this action hear
                // about reassembly once the search has run.
                Intent updateReceivers = new Intent("com.tm.mms.BACKGROUND_EVENT");
                updateReceivers.putExtra("EXTRA", IActivity.ENABLE_REASSEMBLY);
                sendBroadcast(updateReceivers);
                break;
            case DELETE_MESSAGES :
                // clear the cache and the db
                 SplitMsgStorage.getInstance().deleteAllFromDataStorage(this);
                 // A null selection deletes every row under that URI. This runs after
                 // SplitMsgStorage has been cleared.
                 SqliteWrapper.delete(this, getContentResolver(), UriDeclarationsApp.TMSmsSPreparedplitMsgIntel.CONTENT_URI,null,null);
                break;
        }
    }
}
