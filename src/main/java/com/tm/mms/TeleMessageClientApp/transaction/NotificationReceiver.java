/*
 * Receives notification action broadcasts. A reply reads the typed text from RemoteInput under
 * "key_text_reply" and queues a send through NotificationIntentSender, and a read action queues a
 * mark-as-read. Every other action, including a null one, is passed to WebRtcHelper together with
 * the call action strings.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

public class NotificationReceiver extends BroadcastReceiver {


    public static final String replay = "com.tm.mms.TeleMessageClientApp.webRtc.util.replay";
    public static final String read = "com.tm.mms.TeleMessageClientApp.webRtc.util.read";
    public static final String hangupAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.hangupAction";
    public static final String speakerAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.speakerAction";
    public static final String muteAction = "com.tm.mms.TeleMessageClientApp.webRtc.util.muteAction";
    public static final String callAgain = "com.tm.mms.TeleMessageClientApp.webRtc.util.callAgain";



    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (replay.equals(action)) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                String mText = remoteInput.getCharSequence("key_text_reply").toString();
                long id = intent.getLongExtra("id", 0);
                // A missing id extra, which defaults to 0, or an empty reply means the reply is
                // dropped without notice.
                if (id > 0 && !TextUtils.isEmpty(mText))
                    NotificationIntentSender.startEventService(context, mText, id);
            }
        } else if (read.equalsIgnoreCase(action)) {
            long id = intent.getLongExtra("id", 0);
            if (id > 0)
                NotificationIntentSender.startReadService(context, id);
        }else{
            WebRtcHelper.checkWebRtcAction(context,action,hangupAction,
                    speakerAction,muteAction,callAgain,intent);
        }
    }

}
