package com.tm.mms.TeleMessageClientApp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's providers as the manifest registers them, used through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ProvidersTest {

    private static final String SMS = "content://com.tm.mms.TeleMessageClientApp.data.contentprovider.sms";

    private ContentResolver resolver;

    @Before
    public void start() {
        TestSupport.forgetPreviousApp();
        resolver = TestSupport.context().getContentResolver();
    }

    @Test
    public void smsProviderKeepsMessagesInThreads() {
        insertSms("inbox", "+15550001", "hi there", 1000);
        insertSms("sent", "+15550001", "hello Ann", 2000);
        insertSms("inbox", "+15550002", "from Bob", 3000);

        // IP mode: the inbox is the phone's (none here) and the app's, newest first
        Cursor inbox = resolver.query(Uri.parse(SMS + "/inbox"), null, null, null, null);
        inbox.moveToLast();
        long annThread = inbox.getLong(inbox.getColumnIndex("thread_id"));
        inbox.moveToPosition(-1);
        assertEquals(Arrays.asList("from Bob", "hi there"), column(inbox, "body"));
        // the conversation list is the phone's (content://sms/conversations), which has no provider here
        assertNull(resolver.query(Uri.parse(SMS + "/conversations"), null, null, null, null));

        Cursor thread = resolver.query(Uri.parse(SMS + "/conversations/" + annThread), null, null, null, null);
        thread.moveToFirst();
        long reply = thread.getLong(thread.getColumnIndex("_id"));
        thread.moveToPosition(-1);
        assertEquals(Arrays.asList("hello Ann", "hi there"), column(thread, "body"));
        assertEquals(Arrays.asList("2", "hello Ann"), threadCountAndSnippet(annThread));

        assertEquals(1, resolver.delete(Uri.parse(SMS + "/" + reply), null, null));
        assertEquals(Arrays.asList("1", "hi there"), threadCountAndSnippet(annThread));
    }

    private void insertSms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        resolver.insert(Uri.parse(SMS + "/" + box + "?local_db=true"), values);
    }

    /** The thread's row in the messages database: message_count and snippet. */
    private List<String> threadCountAndSnippet(long appThreadId) {
        long threadId = CommonUtils.revertOffsetID(appThreadId);
        Cursor c = TMMsgDatabaseHelper.getInstance(TestSupport.context()).getReadableDatabase().rawQuery(
                "SELECT message_count, snippet FROM threads WHERE _id = ?", new String[] { Long.toString(threadId) });
        c.moveToFirst();
        List<String> row = Arrays.asList(c.getString(0), c.getString(1));
        c.close();
        return row;
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return values;
    }
}
