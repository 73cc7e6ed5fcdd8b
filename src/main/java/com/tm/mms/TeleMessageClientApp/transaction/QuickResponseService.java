package com.tm.mms.TeleMessageClientApp.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.JobIntentService;

import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Conversation;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.WorkingMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a quick response message to the number given in the intent's data URI.
 */
public class QuickResponseService extends JobIntentService {
    private static final String TAG = QuickResponseService.class.getSimpleName();

    public QuickResponseService(){
        super();
    }

    static void enqueueWork(Context context, Intent work) {
        // Job id 1902 must stay fixed for this class and distinct from 1901 used by
        // NotificationIntentSender.
        enqueueWork(context, QuickResponseService.class, 1902, work);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 8 a start gives a JobIntentService no work, and the job scheduler runs only
        // services that require BIND_JOB_SERVICE, while this one requires SEND_RESPOND_VIA_MESSAGE:
        // the start hands its intent on to the work here. Before Android 8 super queues it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            onHandleWork(intent);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        final String message = intent.getStringExtra(Intent.EXTRA_TEXT);

        Log.d(TAG, "Received instant response message. action=" + action + ", " +
                "uri=" + uri + ", message=\"" + message + "\"");

        // All incoming intent is processed on the message handler
        Message msg = Message.obtain(mHandler, 0, intent);
        // The Handler binds to the looper of the thread that constructs the service, normally the
        // main thread. The send therefore runs there after onHandleWork has already returned.
        mHandler.sendMessage(msg);
    }
    /**
     * Handles the intents posted from onHandleWork.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            sendResponseMessage((Intent)msg.obj);
        }
    };

    /**
     * Send a message using SMS.
     *
     * @param intent msg contents to be sent
     */
    private void sendResponseMessage(Intent intent) {

        final Uri uri = intent.getData();
        final String message = intent.getStringExtra(Intent.EXTRA_TEXT);

        // Every status callback is empty, so send progress and failures are not observed here.
        WorkingMessage mWorkingMessage = WorkingMessage.createEmpty(getApplicationContext(), new WorkingMessage.MessageStatusListener() {

            @Override
            public void onProtocolChanged(boolean mms) {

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

            @Override
            public void onAttachmentChanged() {

            }
        });
        // For a URI like "smsto:5551234" this yields "5551234". Any percent escapes are
        // decoded.
        String sendTo = uri.getSchemeSpecificPart();
        ContactList mThreadId = ContactList.getByNumbers(sendTo, false, true);
        Conversation conv = Conversation.get(getApplicationContext(), mThreadId, false,false);
        mWorkingMessage.setConversation(conv);
        List<String> ll = new ArrayList<>();
        ll.add(sendTo);
        mWorkingMessage.setWorkingRecipients(ll);
        mWorkingMessage.setText(message);
        mWorkingMessage.send(0);
    }
}
