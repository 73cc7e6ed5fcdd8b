/*
 * Implements the messaging state for devices before API 19. There another app writes incoming SMS
 * to the provider, and this code waits for that row to appear instead of inserting it.
 * insertSmsMessage picks a timeout, then waitForDBMessageUpdate polls
 * MessageUtils.getMsgAndThreadId every 500 ms until it finds the row. With IP messaging on, a
 * found row whose body carries ' CB#: ' is deleted and re-inserted with the callback number as its
 * address. The sign-up checks reuse the same polling to delete credential messages after their
 * passwords are stored.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.transaction.MsgTransferService;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoDefaultMessagingState implements IMessagingState
{
    //Used before KitKat, where the system has no default SMS app role
    public static final int TIMEOUT_MESSAGE_INSERTION = 10000; // for shorter messages
    public static final int TIMEOUT_MESSAGE_INSERTION_EXTENEDED = 20000; // extended timeout for larger messages
    public static final String TAG = "NoDefaultMessagingState";

    @Override
    public String insertSmsMessage(Context context, SmsMessage[] msgs, String address, String callBackNumber)
    {
        int timeToWait = TIMEOUT_MESSAGE_INSERTION;

        TelephonyManager mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // longer messages on non-CDMA phones get more time to show up in the provider
        if (mTM.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && msgs[0].getUserData().length >= 133) {
            // e.g. on a GSM phone, a first PDU with 140 bytes of user data waits up to 20000 ms,
            // while one with 132 bytes keeps 10000 ms.
            timeToWait = TIMEOUT_MESSAGE_INSERTION_EXTENEDED;
        }

        // The receive time is captured once and passed to every lookup, so all polls search
        // against the same moment.
        return waitForDBMessageUpdate(context, timeToWait,msgs,address, System.currentTimeMillis(), callBackNumber);
    }

    private String waitForDBMessageUpdate(Context context, int timeToWait, SmsMessage[] msgs, String address, long currentTime, String callback)
    {
        String msgAndThreadId = null;
        int timeCounter = 0;


        String messageBody = msgs[0].getMessageBody();
        
        Resources resources = context.getResources();
        // The ported prefix is stripped from the first part only when this resource string equals
        // 'On' and the server settings report ENHANCED mode. The lookup then matches on the
        // stripped body.
        String diagnosticMode = resources.getString(R.string.app_enable_premium_mode);
        if(diagnosticMode.equals("On"))
        {
            if(ServerSettings.getInstance(context).getApplicationMode() == ServerSettings.appMode.ENHANCED)
        	{
        		messageBody = MsgTransferService.getMsgBodyWithoutPortedPrefix(messageBody);
        	}
        }

        // Remaining parts are appended raw, e.g. parts 'ab', 'cd' and 'ef' give 'abcdef'.
        for (int i=1; i<msgs.length; i++) {
            messageBody = messageBody + msgs[i].getMessageBody();
        }

        msgAndThreadId = MessageUtils.getMsgAndThreadId(context, msgs[0], address, currentTime, messageBody, callback);

        // The counter advances only when a sleep completes, so an interrupted sleep is retried
        // without counting toward the timeout. The result stays null if the row never appears.
        while (msgAndThreadId == null && (timeCounter < timeToWait))
        {
            // try-catch here is needed as sleep can be interrupted
            try {
                Thread.sleep(500);
                timeCounter +=500;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            msgAndThreadId = MessageUtils.getMsgAndThreadId(context, msgs[0], address, currentTime, messageBody, callback);
        }

        // check if needs to delete
        if (msgAndThreadId != null && CommonUtils.getInstance(context).getSupportIpMessaging()) {
            if (messageBody.contains(" CB#: ")) {
                String messageId = msgAndThreadId.split(" ")[0];
                long query_id = Long.parseLong(messageId);

                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, query_id);
                int delete = SqliteWrapper.delete(context, context.getContentResolver(), uri,
                        null, null);
                // The replacement row is inserted only if the delete removed at least one row. If
                // that insert returns null, msgAndThreadId keeps its earlier value.
                if (delete > 0) {
                    // insert message with callback as address
                    String insertWithCallback = insertWithCallbackAsAddressToDb(context, msgs);
                    if (insertWithCallback != null) {
                        msgAndThreadId = insertWithCallback;
                    }
                }
            }
        }



        return msgAndThreadId;
    }

    @Override
    public void checkForPasswordAndSignupUserIP(Context context, SmsMessage smsMessage, String callBackNumber)
    {
        boolean signInCodeParsed = MessageUtils.storeIpSigninPassword(context, smsMessage);

        // The message is removed from the provider only when a sign-in code was parsed from it.
        if(signInCodeParsed == true)
        {
            deleteThisMessageFromDB(context, smsMessage, callBackNumber);
        }
    }

    @Override
    public void checkForPasswordAndSignupUser(Context context, SmsMessage smsMessage, String callBackNumber)
    {
        String msgBody = smsMessage.getMessageBody();

        if (msgBody.contains("Password:") && msgBody.contains("User Name:")) {
            MessageUtils.storeSEMSigninPassword(context, smsMessage);

            // The credential SMS is also removed from the provider after its password is stored.
            deleteThisMessageFromDB(context, smsMessage, callBackNumber);
        } else {
            Log.d(TAG, "Received non signup EMG message when not activated: " + msgBody);
        }
    }

    /**
     * Polls for the single PDU with a null address and the short timeout. Returns true once a
     * delete has been issued, whether or not a row was actually removed.
     */
    public boolean deleteThisMessageFromDB(Context context, SmsMessage smsMessage, String callBackNumber)
    {
        boolean success = false;

        SmsMessage [] msgs = {smsMessage};

        String msgAndThreadId = waitForDBMessageUpdate(context, TIMEOUT_MESSAGE_INSERTION, msgs, null, System.currentTimeMillis(),callBackNumber);

        if (msgAndThreadId != null)
        {
            String messageId = msgAndThreadId.split(" ")[0];
            long query_id = Long.parseLong(messageId);

            Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, query_id);

            SqliteWrapper.delete(context, context.getContentResolver(), uri, null, null);

            success = true;
        }

        return success;
    }

    @Override
    public String getSmsIntent() {
        return "android.provider.Telephony.SMS_RECEIVED";
    }

    @Override
    public String getSecureSmsIntent() {
        return "android.provider.Telephony.SMS_RECEIVED";
    }

    @Override
    public String getMmsIntent() {
        return "android.provider.Telephony.WAP_PUSH_RECEIVED";
    }

    @Override
    public boolean allowAppActivation() {
        return true;
    }

    @Override
    public Cursor processCursor(Cursor c, Uri uri, Uri modelUri, Context context) {
        // Returns the cursor unchanged; document-id resolution is done only by the API 19+ states.
        return c;
    }

    /**
     * Builds a new inbox row whose address is the callback number parsed from the joined display
     * body. Returns null when no callback is found or the insert yields no URI. The stored body
     * keeps only the text before ' CB#: ', but the returned string carries the full body.
     */
    private String insertWithCallbackAsAddressToDb(Context context, SmsMessage[] msgs) {
        String result = null;
        SmsMessage sms = msgs[0];

        int pduCount = msgs.length;

        ContentValues values = new ContentValues();
        String smsBody;

        if (pduCount == 1) {
            // There is only one part, so grab the body directly.
            smsBody = sms.getDisplayMessageBody();
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < pduCount; i++) {
                sms = msgs[i];
                body.append(sms.getDisplayMessageBody());
            }
            smsBody = body.toString();

        }

        String cb = CommonUtils.getCallbackFromBody(smsBody);
        // date stays 0 unless a callback is found; it then becomes the insert time, written to the
        // row and returned.
        long date = 0;
        if (cb != null) {
            // set address to cb as a phone num
            values.put("address", cb);
            Pattern pattern = Pattern.compile(" CB#: ");
            Matcher matcher = pattern.matcher(smsBody);
            String newMsgBody;
            if (matcher.find()) {
                int start = matcher.start();
                String toRemove = smsBody.substring(start);
                newMsgBody = smsBody.replace(toRemove, "");
            } else {
                newMsgBody = smsBody;
            }

            values.put("body", newMsgBody);
            date = System.currentTimeMillis();
            values.put("date", date);
            values.put("protocol", sms.getProtocolIdentifier());
            values.put("read", 0);
            if (sms.getPseudoSubject().length() > 0) {
                values.put("subject", sms.getPseudoSubject());
            }
            values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
            values.put("service_center", sms.getServiceCenterAddress());

            // Thread(%thread_date%thread_id) may need updating if the start date or the thread id is changed
            Long threadId = values.getAsLong("thread_id");

            String address = values.getAsString("address");

            Contact cacheContact = Contact.get(address, true);

            if (cacheContact != null) {
                address = cacheContact.getNumber();
            }

            if (((threadId == null) || (threadId == 0)) && (address != null)) {
                values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, address, false));
            }

            ContentResolver resolver = context.getContentResolver();
            Uri insertedUri = SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);

            threadId = values.getAsLong("thread_id");
            // The thread is pruned by the recycler before the result is built.
            Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);

            if (insertedUri != null) {
                result = ContentUris.parseId(insertedUri) + " " + threadId + " " + date + " " + smsBody + " ";
            }
        }

        return result;
    }

}
