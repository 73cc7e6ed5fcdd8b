/*
 * Sends a quick reply typed into a message notification. getReplyMessageIntent builds an intent
 * aimed at this receiver that carries the reply action, the phone number and the thread id.
 * onReceive matches that action, gets the typed text through MessagingNotification, and passes
 * everything to handleSendMessage. That method marks the thread as read and then sends the text as
 * a new message in the same conversation.
 */
package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

import java.util.ArrayList;
import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * The action string and the two extra keys set here must match the ones onReceive reads back,
     * or the reply is ignored. The thread id is stored as an int.
     */
    public static Intent getReplyMessageIntent(Context context, String phoneNumber, int threadId) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("com.tm.mms.TeleMessageClientApp.transaction.REPLY_ACTION");
        intent.putExtra("key_phone_number", phoneNumber);
        intent.putExtra("key_thread_id", threadId);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.tm.mms.TeleMessageClientApp.transaction.REPLY_ACTION".equals(intent.getAction())) {
            CharSequence  replyText = MessagingNotification.getReplyMessage(intent);
            String phoneNumber = intent.getStringExtra("key_phone_number");
            // If the thread id extra is missing, 0 is used.
            int threadId = intent.getIntExtra("key_thread_id", 0);
            handleSendMessage(context,(String) replyText, phoneNumber, threadId);
        }
    }

    /**
     * The thread is marked read before the send is attempted, so it is marked read even when the
     * reply text turns out to be empty.
     */
    private void handleSendMessage(Context context,String message, String phoneNumber, int threadId) {
        markAsRead(context, threadId);
        sendMsg(context, message, phoneNumber, threadId);
    }

    protected void markAsRead(Context context, int threadId) {
        Conversation conv = Conversation.get(context, threadId, false);
        conv.markAsRead();
    }
    
    private void sendMsg(Context context, String message, String phoneNumber, int threadId) {
        // Null or empty reply text ends the send here, without building a message.
        if(TextUtils.isEmpty(message)) {
            return;
        }

        Conversation conv = Conversation.get(context, threadId, false);
        // Every listener callback is empty, so protocol, attachment and send-progress events from
        // this message are ignored.
        WorkingMessage msg = WorkingMessage.createEmpty(context, new WorkingMessage.MessageStatusListener() {
            @Override
            public void onProtocolChanged(boolean mms) {

            }

            @Override
            public void onAttachmentChanged() {

            }

            @Override
            public void onPreMessageSent() {

            }

            @Override
            public void onMessageSent() {

            }

            @Override
            public void onMaxPendingMessagesReached() {

            }
        });
        msg.setConversation(conv);
        // The message has exactly one recipient: the phone number that travelled in the reply
        // intent.
        List<String> recipients = new ArrayList<String>();
        recipients.add(phoneNumber);
        msg.setWorkingRecipients(recipients);

        msg.setText(message);
        msg.sendFromPopUp();
    }
}
