/*
 * Implements the messaging state used when this app is the default SMS app, writing incoming SMS
 * PDUs straight into the SMS inbox through the content provider. insertSmsMessage picks one of two
 * paths. replaceMessage overwrites a matching inbox row for a replace-type message. storeMessage
 * inserts a new row. Both build their columns with extractContentValues and return the id, thread
 * id, date and body joined by spaces. Port-directed bodies have their prefix stripped and are
 * flagged with tm_msg_type 1. This state listens for the DELIVER actions and permits app
 * activation.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.transaction.MsgTransferService;
import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.Recycler;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultMessagingEnabledState implements IMessagingState {

    @Override
    public String insertSmsMessage(Context context, SmsMessage[] msgs, String address, String callback) {
        return insertSmsMessage(context, msgs);
    }

    /**
     * Only msgs[0] decides the path: a replace-type first PDU goes to replaceMessage, anything
     * else to storeMessage. msgs must hold at least one element.
     */
    public String insertSmsMessage(Context context, SmsMessage[] msgs) {

        String msgData;
        SmsMessage sms = msgs[0];
        if (sms.isReplace()) {
            msgData = replaceMessage(context, msgs);
        } else {
            msgData = storeMessage(context, msgs);
        }

        return msgData;

    }

    /**
     * Looks for a matching message in the Inbox based on address and protocol. If one is found
     * the message contents are replaced. If no matching message exists the
     * message is stored using normal {@link #storeMessage(Context, SmsMessage[])}
     *
     * @param context the context to use.
     * @param msgs    the messages to potentially store.
     * @return id, thread id, date and body of the message, separated by spaces
     */
    private String replaceMessage(final Context context, final SmsMessage[] msgs) {
        SmsMessage sms = msgs[0];
        ContentValues values = extractContentValues(sms);
        String smsBody = sms.getMessageBody();

        // The flag is set before the prefix is stripped, because the check needs the original
        // body.
        if (MessageUtils.isPortDirectedMessage(smsBody)) {
            values.put("tm_msg_type", Integer.valueOf(1));
        }
        smsBody = MsgTransferService.getMsgBodyWithoutPortedPrefix(smsBody);
        values.put("body", smsBody);


        ContentResolver resolver = context.getContentResolver();
        String originatingAddress = sms.getOriginatingAddress();

        // Email message does not have an originating address and we must use the name/address
        // of the sender for display and retrieval.
        if (originatingAddress.equals("6245")) {
            originatingAddress = sms.getEmailFrom();
        }
        int protocolIdentifier = sms.getProtocolIdentifier();
        // The lookup uses the same address (the email sender when substituted) and protocol
        // identifier as the new PDU, and only the first matching inbox row is replaced.
        String selection = "address = ? AND protocol = ?";
        String[] selectionArgs = new String[]{
                originatingAddress, Integer.toString(protocolIdentifier)
        };

        Cursor cursor = SqliteWrapper.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,
                REPLACE_PROJECTION, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(REPLACE_COLUMN_ID);
                    Uri messageUri = ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, messageId);
                    // thread_id and date are read by name, so they must stay in
                    // REPLACE_PROJECTION; the returned date is the value read before the update,
                    // while the update writes the new one from values.
                    long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));


                    SqliteWrapper.update(context, resolver, messageUri,
                            values, null, null);
                    // The result ends with a trailing space, e.g. id 12, thread 3, date 1000 and
                    // body 'hi' give '12 3 1000 hi '.
                    return messageId + " " + threadId + " " + date + " " + smsBody + " ";
                }
            } finally {
                cursor.close();
            }
        }
        // A null cursor or no match falls back to inserting a new row.
        return storeMessage(context, msgs);
    }

    /**
     * Stores the specified message in the SMS inbox.
     *
     * @param context the context to use.
     * @param msgs    the message to store.
     * @return id, thread id, date and body of the message, separated by spaces
     */
    private String storeMessage(Context context, SmsMessage[] msgs) {
        SmsMessage sms = msgs[0];

        // Get values to compare
        ContentValues values = extractContentValues(sms);
        int pduCount = msgs.length;

        String smsBody;

        if (pduCount == 1) {
            // There is only one part, so grab the body directly.
            smsBody = sms.getDisplayMessageBody();
        } else {
            // Build up the body from the parts.
            StringBuilder body = new StringBuilder();
            // e.g. parts 'Hel', 'lo ' and 'there' give 'Hello there'.
            for (int i = 0; i < pduCount; i++) {
                sms = msgs[i];
                body.append(sms.getDisplayMessageBody());
            }
            smsBody = body.toString();
        }

        // Port direction is tested on the raw body of the first PDU, not on the joined display
        // body. When it matches, a non-empty server message id is stored and the prefix is
        // stripped from the joined body.
        String msgBody = msgs[0].getMessageBody();
        if (MessageUtils.isPortDirectedMessage(msgBody)) {
            String serverMsgId = MessageUtils.getServerMsgIdFromBody(msgBody);
            if (!TextUtils.isEmpty(serverMsgId)) {
                values.put("server_msg_id", serverMsgId);
            }
            smsBody = MsgTransferService.getMsgBodyWithoutPortedPrefix(smsBody);
            values.put("tm_msg_type", Integer.valueOf(1));
        }

        values.put("body", smsBody);

        // After the loop, sms refers to the last PDU, so the callback is looked up in the last
        // part's display body.
        if (CommonUtils.getInstance(context).getSupportIpMessaging()) {
            // check if there is callback number
            String cb = CommonUtils.getCallbackFromBody(sms.getDisplayMessageBody());
            if (cb != null) {
                Pattern pattern = Pattern.compile(" CB#: ");
                Matcher matcher = pattern.matcher(smsBody);
                String newMsgBody;
                // Everything from the first ' CB#: ' to the end is cut from the stored body, e.g.
                // 'Hi CB#: 555' is stored as 'Hi'. smsBody itself, which is returned, keeps the
                // full text.
                if (matcher.find()) {
                    int start = matcher.start();
                    String toRemove = smsBody.substring(start);
                    newMsgBody = smsBody.replace(toRemove, "");
                } else {
                    newMsgBody = smsBody;
                }
                values.put("body", newMsgBody);
            }
        }

        // Thread(%thread_date%thread_id) may need updating if the start date or the thread id is changed
        Long threadId = values.getAsLong("thread_id");

        String address = values.getAsString("address");
        // The cached contact's number is used only for thread lookup; the address column keeps the
        // raw value from extractContentValues.
        Contact cacheContact = Contact.get(address, true);
        if (cacheContact != null) {
            address = cacheContact.getNumber();
        }

        // extractContentValues never sets thread_id, so a thread is looked up or created whenever
        // an address is present.
        if (((threadId == null) || (threadId == 0)) && (address != null)) {
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, address, false));
        }

        ContentResolver resolver = context.getContentResolver();
        Uri insertedUri = SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);

        threadId = values.getAsLong("thread_id");
        // Older messages in the same thread are handed to the SMS recycler for pruning once the
        // new row is in.
        Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);

        Long date = values.getAsLong("date");

        // The date is the insertion time set by extractContentValues, so it matches the stored
        // row.
        return ContentUris.parseId(insertedUri) + " " + threadId + " " + date + " " + smsBody + " ";
    }

    /**
     * Extract all the content values except the body from an SMS
     * message.
     */
    private ContentValues extractContentValues(SmsMessage sms) {
        // Store the message in the content provider.
        ContentValues values = new ContentValues();

        String originatingAddress = sms.getOriginatingAddress();

        // Email message does not have an originating address and we must use the name/address
        // of the sender for display and retrieval.
        if (originatingAddress.equals("6245")) {
            originatingAddress = sms.getEmailFrom();
            values.put("address", originatingAddress);
        } else {
            values.put("address", originatingAddress);
        }

        // The date is the local receive time in milliseconds, not the PDU's service-center
        // timestamp. read is 0 so the message arrives unread.
        values.put("date", new Long(System.currentTimeMillis()));
        values.put("protocol", sms.getProtocolIdentifier());
        values.put("read", 0);
        // subject is written only when the pseudo-subject is non-empty.
        if (sms.getPseudoSubject().length() > 0) {
            values.put("subject", sms.getPseudoSubject());
        }
        values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        return values;
    }

    @Override
    public void checkForPasswordAndSignupUserIP(Context context, SmsMessage smsMessage, String callBackNumber) {
        MessageUtils.storeIpSigninPassword(context, smsMessage);
    }

    @Override
    public void checkForPasswordAndSignupUser(Context context, SmsMessage smsMessage, String callBackNumber) {
        String msgBody = smsMessage.getMessageBody();

        // Credentials are stored only when the body contains both 'Password:' and 'User Name:'.
        // Unlike the pre-KitKat state, no provider row is deleted afterwards.
        if (msgBody.contains("Password:") && msgBody.contains("User Name:")) {
            MessageUtils.storeSEMSigninPassword(context, smsMessage);
        } else {
            Log.d(TAG, "Received non signup EMG message when not activated: " + msgBody);
        }
    }

    /**
     * SMS_DELIVER and WAP_PUSH_DELIVER go only to the default SMS app, which is why this state
     * uses them; the secure SMS action stays SMS_RECEIVED.
     */
    @Override
    public String getSmsIntent() {
        return "android.provider.Telephony.SMS_DELIVER";
    }

    @Override
    public String getSecureSmsIntent() {
        return "android.provider.Telephony.SMS_RECEIVED";
    }

    @Override
    public String getMmsIntent() {
        return "android.provider.Telephony.WAP_PUSH_DELIVER";
    }

    @Override
    public boolean allowAppActivation() {
        return true;
    }

    @Override
    public Cursor processCursor(Cursor c, Uri uri, Uri modelUri, Context context) {
        Cursor cursor = null;
        int colDocID = c.getColumnIndex("document_id");
        // Resolves a document cursor the same way as the disabled state, e.g. a document id
        // 'image:42' is looked up as _id 42 in modelUri.
        if (colDocID != -1 && Build.VERSION.SDK_INT >= 19) {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String doc_id = cursor.getString(colDocID);
                doc_id = doc_id.substring(doc_id.lastIndexOf(":") + 1);

                cursor.close();

                String sel = " _id = ? ";
                String[] selArgs = new String[]{doc_id};
                cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        modelUri, null, sel, selArgs, null);

                if (cursor == null) {
                    throw new IllegalArgumentException("Query on " + uri
                            + " returns null result.");
                }
                return cursor;
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return c;
    }

    /**
     * Index 0 is _id in REPLACE_PROJECTION, so reordering that array changes what this reads.
     */
    private static final int REPLACE_COLUMN_ID = 0;
    private static final String[] REPLACE_PROJECTION = new String[]{
            "_id",
            "address",
            "protocol",
            "thread_id",
            "date",
    };
    private static final String TAG = "DefaultMessagingEnabledState";
}
