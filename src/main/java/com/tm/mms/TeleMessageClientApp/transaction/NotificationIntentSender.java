/*
 * Runs notification actions as queued background work: a reply is sent into its conversation, and
 * a read action marks a thread as read. startEventService and startReadService build intents with
 * "text" and "id" extras and queue them under job ID 1901, and onHandleWork picks the path from
 * the intent action. A reply goes out either as a group message request tagged with ID 2 or
 * through a SendHandler, and this service is the callback for both. onFailure branches on the
 * request ID and either schedules a NetworkService retry, moves the message to native sending, or
 * records it as failed.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.network.ITMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMNetworkManager;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequest;
import com.tm.mms.TeleMessageClientApp.server.network.TMRequestRetrier;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SendHandler;
import com.tm.mms.TeleMessageClientApp.ui.NetworkService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SignatureUtils;

import java.util.HashMap;

public class NotificationIntentSender extends JobIntentService implements ITMRequest {
    static void enqueueWork(Context context, Intent work) {
        // Every call uses job ID 1901 with this class, so all work for this service shares one job
        // queue.
        enqueueWork(context, NotificationIntentSender.class, 1901, work);
    }

    public static final String ACTION_SEND = "com.tm.mms.TeleMessageClientApp.transaction.send_event";
    public static final String ACTION_MARK_AS_READ = "com.tm.mms.TeleMessageClientApp.transaction.mark_as_read_event";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SEND.equals(action)) {
                // The id defaults to 0 when the extra is missing; NotificationReceiver only queues
                // ids above 0.
                long threadId = intent.getLongExtra("id", 0);
                Conversation mConversation = Conversation.get(this, threadId, true);
                String mText = intent.getStringExtra("text");
                // The signature is added before the message map is built, so the signed text is
                // used for all three text arguments below.
                mText = SignatureUtils.addSignature(this, mText, mConversation.getUri(), mConversation.getLocalThreadId());
                String[] recipients = mConversation.getRecipients().getNumbers();
                HashMap<Integer, Object> msgMap = (HashMap<Integer, Object>) TMSendIPMessageManager.prepareSendingMessage(recipients, mText, mText, -1, mConversation, "",
                        mText, this, -1, 0, CommonUtils.generateUniqueID(), false);
                // A group id above 0 sends through the group message request; any other value goes
                // through SendHandler.
                if (mConversation.getGroupId() > 0) {
                    Log.d("NotificationReceiver", "sendIPSmsWorker- GET_SEND_GROUP_MESSAGE_REQUEST");
                    // Tagging the request with ID 2 makes a failure take the ID 2 or 3 branch in
                    // onFailure.
                    TMNetworkManager.getInstance().TMGetSendGroupMessageRequest(this, this, msgMap)
                            .setID(2);
                } else {
                    Log.d("NotificationReceiver", "sendIPSmsWorker- IS_ALIVE_REQUEST_ID");
                    new SendHandler(this, msgMap, this).prepareToSendMessage();
                }
                // When the user replies we must mark the thread as read as well (not just the notification).
                mConversation.markAsRead();
                // The notification is cancelled by the thread id cast to int.
                MessagingNotification.cancelNotification(this, (int) threadId);
            } else if (ACTION_MARK_AS_READ.equals(action)) {
                long threadId = intent.getLongExtra("id", 0);
                // Unlike a reply, this path does not cancel the notification.
                Conversation.get(this, threadId, true).markAsRead();
            }
        }
    }

    public static void startEventService(Context context, String text, long threadId) {
        Log.d("NotificationIntentSender", "startService");
        Intent service = new Intent(context, NotificationIntentSender.class);
        service.setAction(ACTION_SEND);
        service.putExtra("text", text);
        service.putExtra("id", threadId);
        enqueueWork(context, service);
    }

    public static void startReadService(Context context, long threadId) {
        Log.d("NotificationIntentSender", "startService");
        Intent service = new Intent(context, NotificationIntentSender.class);
        service.setAction(ACTION_MARK_AS_READ);
        service.putExtra("id", threadId);
        enqueueWork(context, service);
    }


    @Override
    public void onSuccess(TMRequest request, Object res) {
        CommonUtils.sendObserverEvent(this);
    }

    @Override
    public void onFailure(TMRequest request, Object res) {
        HashMap<Integer, Object> msgMap = CommonUtils.uncheckedCast(res);
        // For ID 1, when only IP messaging is allowed, the message is signed for retry while
        // offline and marked failed while online; otherwise it moves to native sending, using the
        // MMS path when the map holds a value under key 15.
        if (request.getID() == 1) {
            if (CommonUtils.getInstance(this).onlyIpMessaing()) {
                if (!CommonUtils.isWifiOr3GConnection(this)) {
                    TMRequestRetrier.signTheMsg(msgMap, this, 1);
                    NetworkService.scheduleJob(this);
                } else {
                    TMSendIPMessageManager.handleFailedToSend(this, msgMap);
                }
            } else {
                if (msgMap.get(15) != null)
                    TMSendIPMessageManager.moveIpMultiMediaToNative(this, msgMap, false);
                else
                    TMSendIPMessageManager.moveIpSmsToNative(this, msgMap);
            }
        } else if (request.getID() == 2
                || request.getID() == 3) {
            // IDs 2 and 3 are retried by scheduling a NetworkService job only while offline.
            // Otherwise the send is recorded as failed.
            if (!CommonUtils.isWifiOr3GConnection(this)) {
                // The request's own ID, 2 or 3, is stored with the message for the retry.
                TMRequestRetrier.signTheMsg(msgMap, this, request.getID() == 2 ? 2 : 3);
                NetworkService.scheduleJob(this);
            } else
                TMSendIPMessageManager.handleFailedToSend(this, msgMap);
        }
        // Observers are notified after every failure, including IDs that match no branch above.
        CommonUtils.sendObserverEvent(this);
    }
}
