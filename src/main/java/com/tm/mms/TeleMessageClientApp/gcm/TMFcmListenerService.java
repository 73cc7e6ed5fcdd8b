/*
 * Turns incoming Firebase data messages into queued server work. When the sign-in-activated
 * preference is true, the message's Type field, matched case-insensitively, picks which operations
 * are added to the TaskHandlerManager queue; two types instead schedule an address-book job or
 * start an incoming call. Afterwards the queue is started with High priority for high-priority
 * messages and Normal otherwise. A missing or unknown Type adds nothing but still starts the
 * queue.
 */
package com.tm.mms.TeleMessageClientApp.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.RunServerJob;
import com.tm.mms.TeleMessageClientApp.server.comunication.TaskHandlerManager;
import com.tm.mms.TeleMessageClientApp.server.network.GetGroupListener;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import java.util.Map;

public class TMFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "FirebaseMessagingService: onMessageReceived");

        Map<String, String> data = message.getData();
        Log.d(TAG, "data: " + data.toString());
        Log.d(TAG, "FirebaseMessagingService Priority is:" + (message.getPriority() == RemoteMessage.PRIORITY_HIGH ? "high ":"normal "));

        // When the user is not signed in, the message is dropped entirely and the queue is not
        // started.
        if (!PrefManager.getBooleanPref(this, R.string.signin_is_activated_key, false)){

             return;
        }

        String typeOfMessage = data.get("Type");
        // Only its extras bundle is used, as the job arguments in the addressBookUpdate branch.
        Intent intent = new Intent();
        if(typeOfMessage != null) {
            if (typeOfMessage.equalsIgnoreCase("Get Inbox")) {
                Log.d("TaskHandlerManager", "inside Get Inbox");

                // Groups are fetched in full until GetGroupsWasDone reports a completed fetch;
                // after that, only group changes are requested. The dialogGroupUpdate branch
                // repeats the same rule.
                if (GetGroupListener.GetGroupsWasDone(this)) {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
                } else {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
                }

                // Added after the group operation and before the folder update, in that order.
                TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_INBOX.getID());
                TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());

            } else if (typeOfMessage.equalsIgnoreCase("Message Operation")) {
                TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_FOLDER_UPDATE.getID());
            } else if (typeOfMessage.equalsIgnoreCase("newUpdate")) {
                TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_USER_UPDATES.getID());
            } else if (typeOfMessage.equalsIgnoreCase("dialogGroupUpdate")) {

                if (GetGroupListener.GetGroupsWasDone(this)) {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_GROUP_OPERATION_UPDATE.getID());
                } else {
                    TaskHandlerManager.getInstance(this).addAction(this, CommunicateWithServerService.serverOperation.GET_ALL_GROUPS.getID());
                }
            } else if (typeOfMessage.equalsIgnoreCase("addressBookUpdate")) {

                intent.putExtra("job_type", 1);
                RunServerJob.scheduleJob(this, intent.getExtras());
            } else if (typeOfMessage.equalsIgnoreCase("voip")) {
                WebRtcHelper.startIncomingCall(this);
            }
        }
        // Reached for every message that passed the sign-in check, whatever its Type, with the
        // priority taken from the FCM message.
        TaskHandlerManager.getInstance(this).startRunOperation(this,
                    (message.getPriority() == RemoteMessage.PRIORITY_HIGH ? 
                    TaskHandlerManager.Priority.High:
                    TaskHandlerManager.Priority.Normal)
        );
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        com.tm.mms.TeleMessageClientApp.data.Log.v("TMFcmListenerService", "onNewToken");
        // The token argument is not used here; the token work is left to CommonUtils.getFcmToken.
        CommonUtils.getFcmToken(this);
    }
}
