package com.tm.mms.TeleMessageClientApp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/** Messages put into the app's SMS provider as its store of IP messages keeps them. */
public final class AppMessages {

    private AppMessages() {
    }

    /**
     * An IP message in a box of the app's SMS provider ("inbox" unread, "sent" ...), with its send
     * status (tm_ip_msg_status: 1 sent, 2 delivered, 3 read); returns its URI (an offset id).
     */
    public static Uri add(String box, String address, String body, long date, int ipStatus) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("tm_msg_type", 2);
        values.put("tm_ip_msg_status", ipStatus);
        Uri uri = CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMSms.CONTENT_URI, box));
        return TestSupport.context().getContentResolver().insert(uri, values);
    }

    /** A column of the message, as the app's SMS provider gives it. */
    public static long getLong(Uri message, String column) {
        try (Cursor c = TestSupport.context().getContentResolver().query(
                ContentUris.withAppendedId(UriDeclarationsMsg.TMSms.CONTENT_URI, ContentUris.parseId(message)),
                new String[] {column}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }
}
