/*
 * Handles the broadcast sent when an MMS send finishes. It moves the stored message to the sent or
 * failed box according to the broadcast's result code, then deletes the file whose path the intent
 * carries.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;

public class MmsSentReceiver extends BroadcastReceiver {
    private static final String TAG = "MmsSentReceiver";
    /**
     * Action name for the send-finished broadcast; onReceive does not check the action, so any
     * intent delivered here is treated as a finished send.
     */
    public final static String MMS_SENT = "com.tm.mms.TeleMessageClientApp.transaction.MmsSentReceiver.MMS_SENT";

    /**
     * Extra holding the message's content URI as a string; onReceive parses it to find the row to
     * update.
     */
    public final static String EXTRA_CONTENT_URI = "content_uri";
    public final static String EXTRA_FILE_PATH = "file_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "MMS has finished sending, marking it as so in the database");
        Log.v(TAG, "result = " + getResultCode());

        // The intent must carry the content URI extra.
        Uri uri = Uri.parse(intent.getStringExtra(EXTRA_CONTENT_URI));
        Log.v(TAG, uri.toString());
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // Only the message box column is written. The result code logged above picks the sent or
        // failed box.
        values.put(Telephony.Mms.MESSAGE_BOX, getResultCode() == Activity.RESULT_OK
                ? Telephony.Mms.MESSAGE_BOX_SENT : Telephony.Mms.MESSAGE_BOX_FAILED);
        // Selection and its arguments are null, so the update is limited only by the message URI
        // itself.
        SqliteWrapper.update(context, resolver, uri,
                values, null, null);

        // The path extra is optional; if it is absent or empty, no file is deleted.
        String filePath = (String) intent.getExtras().get(EXTRA_FILE_PATH);

        if (!TextUtils.isEmpty(filePath)) {
            Log.v(TAG, filePath);
            new File(filePath).delete();
        }
    }
}
