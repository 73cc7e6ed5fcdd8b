/*
 * Implements the messaging state chosen on API 19 and later when another app holds the default SMS
 * role. Incoming SMS are not written to the provider here, so insertSmsMessage returns null. The
 * SMS and MMS actions are the broadcast RECEIVED ones, and app activation is refused. Only the IP
 * sign-in password is captured from incoming messages; the other sign-up check does nothing.
 */
package com.tm.mms.TeleMessageClientApp.messagingstate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsMessage;

import com.tm.mms.TeleMessageClientApp.ui.MessageUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class DefaultMessagingDisabledState implements IMessagingState {

    @Override
    public String insertSmsMessage(Context context, SmsMessage[] msgs, String address, String callback) {
        return null;
    }

    @Override
    public void checkForPasswordAndSignupUserIP(Context context, SmsMessage smsMessage, String callBackNumber) {
        MessageUtils.storeIpSigninPassword(context, smsMessage);
    }

    @Override
    public void checkForPasswordAndSignupUser(Context context, SmsMessage smsMessage, String callBackNumber) {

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
        return false;
    }

    @Override
    public Cursor processCursor(Cursor c, Uri uri, Uri modelUri, Context context) {
        Cursor cursor = null;
        // Only a cursor that has a document_id column, on API 19 or later, is resolved to a model
        // row; any other cursor is returned unchanged.
        int colDocID = c.getColumnIndex("document_id");
        if (colDocID != -1 && Build.VERSION.SDK_INT >= 19) {
            cursor = SqliteWrapper.query(context, context.getContentResolver(),
                    uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String doc_id = cursor.getString(colDocID);
                // Keeps only the text after the last colon, e.g. 'image:42' becomes '42', which is
                // then matched against _id in modelUri.
                doc_id = doc_id.substring(doc_id.lastIndexOf(":") + 1);

                // The first cursor is closed before the requery, and the caller owns whichever
                // cursor is returned.
                cursor.close();

                String sel = " _id = ? ";
                String[] selArgs = new String[]{doc_id};
                cursor = SqliteWrapper.query(context, context.getContentResolver(),
                        modelUri, null, sel, selArgs, null);

                // A null second query is an error, while a null or empty first query falls through
                // to return c.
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
}
