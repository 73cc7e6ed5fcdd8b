package com.tm.mms.TeleMessageClientApp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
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
 * The threads provider (…mms-sms) as the manifest registers it, used through the ContentResolver
 * with the URIs the app's callers pass (IP mode: the phone's provider has nothing here).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MmsSmsProviderTest {

    private static final String SMS = "content://com.tm.mms.TeleMessageClientApp.data.contentprovider.sms";
    private static final Uri MMS_SMS = UriDeclarationsMsg.TMMmsSms.CONTENT_URI;
    /** Conversation.sAllThreadsUri as UriChooser hands it to the app's provider. */
    private static final Uri THREAD_LIST = UriDeclarationsMsg.TMThreads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true").build();

    private ContentResolver resolver;

    @Before
    public void start() {
        TestSupport.forgetPreviousApp();
        resolver = TestSupport.context().getContentResolver();
    }

    @Test
    public void threadsListMessagesAddressesAndWipe() {
        insertSms("inbox", "+15550001", "hi there", 1000);
        insertSms("sent", "+15550001", "hello Ann", 2000);
        insertSms("inbox", "+15550002", "from Bob", 3000);

        // the conversation list, newest first, with the app's thread ids (offset) as _id and local_id
        assertEquals(Arrays.asList("from Bob;1;1", "hello Ann;2;1"),
                rows(resolver.query(THREAD_LIST, null, null, null, "date DESC"), "snippet", "message_count", "unread_message_count"));
        Cursor list = resolver.query(THREAD_LIST, null, null, null, "date DESC");
        list.moveToLast();
        long annThread = list.getLong(list.getColumnIndex("_id"));
        String annRecipients = list.getString(list.getColumnIndex("recipient_ids"));
        assertEquals(annThread, list.getLong(list.getColumnIndex("local_id")));
        assertTrue(CommonUtils.isOffsetID(annThread));
        list.close();

        // one thread's messages, oldest first, as the message list reads them
        assertEquals(Arrays.asList("sms;hi there;1", "sms;hello Ann;2"), rows(resolver.query(
                ContentUris.withAppendedId(UriDeclarationsMsg.TMThreads.CONTENT_URI, annThread), UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, null, null, null),
                "transport_type", "body", "type"));

        // the thread's recipients by canonical address id, as ContactList.getByIds reads them
        assertEquals(Arrays.asList("+15550001"), rows(resolver.query(
                CommonUtils.appendIPParameter(Uri.withAppendedPath(MMS_SMS, "canonical-addresses")),
                new String[] { "_id", "address" }, "_id IN (?)", new String[] { annRecipients.trim() }, null), "address"));

        // WipeMessagesCmd: every thread and its messages go
        resolver.delete(CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI), null, null);
        assertEquals(0, resolver.query(THREAD_LIST, null, null, null, null).getCount());
        assertEquals(0, resolver.query(ContentUris.withAppendedId(UriDeclarationsMsg.TMThreads.CONTENT_URI, annThread),
                UriDeclarationsMsg.TMThreads.MESSAGES_PROJECTION, null, null, null).getCount());
    }

    @Test
    public void unknownUrisAreRefused() {
        // as TMSmsProvider: a query is logged and answers nothing, a delete throws
        assertNull(resolver.query(Uri.withAppendedPath(MMS_SMS, "unknown"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(Uri.withAppendedPath(MMS_SMS, "unknown"), null, null));
    }

    private void insertSms(String box, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        resolver.insert(Uri.parse(SMS + "/" + box + "?local_db=true"), values);
    }

    /** Each row's columns joined by ";". */
    private static List<String> rows(Cursor c, String... columns) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            List<String> row = new ArrayList<>();
            for (String column : columns) {
                row.add(c.getString(c.getColumnIndex(column)));
            }
            rows.add(String.join(";", row));
        }
        c.close();
        return rows;
    }
}
