package com.tm.mms.TeleMessageClientApp.data;

import android.content.ContentValues;

import com.tm.mms.TeleMessageClientApp.TeleMessageApp;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Keeps the canonical addresses of a conversation's recipients in step with the numbers the
 * contacts have now, so that a recipient whose number was reformatted still matches its thread.
 */
public class RecipientIdCache {

    private static final String TAG = "RecipientIdCache";

    public static void updateNumbers(long threadId, ContactList contacts) {
        if (threadId <= 0 || contacts == null) {
            return;
        }
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(TeleMessageApp.getTeleMessageAppContext()).getWritableDatabase();
        for (Contact contact : contacts) {
            long recipientId = contact.getRecipientId();
            String number = contact.getNumber();
            if (recipientId <= 0 || number == null) {
                continue;
            }
            ContentValues values = new ContentValues(1);
            values.put("address", number);
            int updated = db.update("canonical_addresses", values, "_id=? AND address<>?",
                    new String[] { String.valueOf(recipientId), number });
            if (updated > 0) {
                Log.d(TAG, "updateNumbers: recipient " + recipientId + " of thread " + threadId + " is now " + number);
            }
        }
    }
}
