/*
 * Uses the app's content providers through the ContentResolver, as the manifest registers them.
 * The SMS provider is tested for messages grouped into threads with counts and snippets, and the
 * app provider for its group, callback, priority and thread-info tables and its merged contacts.
 * Each test first calls forgetPreviousApp, which lazy application loading lets run before the app
 * is created, so databases from earlier tests are not reused. The merge reads the phone's contacts
 * through the nested PhoneContacts provider, which always returns the same two rows. The helpers
 * insert column/value pairs, join selected columns with ";", and read a thread's row directly from
 * the messages database.
 */
package com.tm.mms.TeleMessageClientApp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsApp;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /**
     * Inserts add "?local_db=true" to these URIs; queries go without it.
     */
    private static final String SMS = "content://com.tm.mms.TeleMessageClientApp.data.contentprovider.sms";

    private ContentResolver resolver;

    @Before
    public void start() {
        // Must come before context(), which creates the application here; in the other order the
        // new app would get the old singletons.
        TestSupport.forgetPreviousApp();
        resolver = TestSupport.context().getContentResolver();
    }

    @Test
    public void smsProviderKeepsMessagesInThreads() {
        // Two messages with +15550001 share one thread; the message from +15550002 starts another.
        insertSms("inbox", "+15550001", "hi there", 1000);
        insertSms("sent", "+15550001", "hello Ann", 2000);
        insertSms("inbox", "+15550002", "from Bob", 3000);

        // IP mode: the inbox is the phone's (none here) and the app's, newest first
        Cursor inbox = resolver.query(Uri.parse(SMS + "/inbox"), null, null, null, null);
        // The inbox comes newest first, so its last row is "hi there" (date 1000), which belongs
        // to Ann's thread.
        inbox.moveToLast();
        long annThread = inbox.getLong(inbox.getColumnIndex("thread_id"));
        // Rewinds before column(), which reads from the current position onward.
        inbox.moveToPosition(-1);
        assertEquals(Arrays.asList("from Bob", "hi there"), column(inbox, "body"));
        // the conversation list is the phone's (content://sms/conversations), which has no provider here
        assertNull(resolver.query(Uri.parse(SMS + "/conversations"), null, null, null, null));

        // The thread's messages come newest first, so the first row is the reply "hello Ann" (date
        // 2000).
        Cursor thread = resolver.query(Uri.parse(SMS + "/conversations/" + annThread), null, null, null, null);
        thread.moveToFirst();
        long reply = thread.getLong(thread.getColumnIndex("_id"));
        thread.moveToPosition(-1);
        assertEquals(Arrays.asList("hello Ann", "hi there"), column(thread, "body"));
        // The thread row counts both messages and takes the newest body as its snippet.
        assertEquals(Arrays.asList("2", "hello Ann"), threadCountAndSnippet(annThread));

        // Deleting the reply by its _id removes exactly one row, and the provider then lowers the
        // count to 1 and sets the snippet back to "hi there".
        assertEquals(1, resolver.delete(Uri.parse(SMS + "/" + reply), null, null));
        assertEquals(Arrays.asList("1", "hi there"), threadCountAndSnippet(annThread));
    }

    @Test
    public void appProviderKeepsGroupsAndThreadData() {
        // Phone numbers are kept ";"-separated with a trailing ";", which is why the expected row
        // below ends in ";".
        insert(TMAppContentProvider.TM_GROUPS_CONTENT_URI, "group_id", 7, "group_name", "Team", "thread_id", 3,
                "phone_numbers", "+15550001;+15550002;", "is_admin", 1, "admin_name", "Ann");
        insert(TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, "mobile", "+15550001", "display_name", "Ann", "counter", 1);
        insert(TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI, "mobile", "+15550002", "display_name", "Bob", "counter", 1);
        insert(UriDeclarationsApp.TMCallback.CONTENT_URI, "msg_id", 11, "thread_id", 3, "timestamp", 1000, "callback_number", "+15550009");
        insert(TMAppContentProvider.PRIORITY_CONTENT_URI, "msg_id", 11, "thread_id", 3, "priority_num", "2");
        insert(TMAppContentProvider.THREAD_INFO_CONTENT_URI, "thread_id", 3, "thread_mute", 1, "thread_number", "+15550001");

        assertEquals(Arrays.asList("Team;+15550001;+15550002;"), rows(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                "group_id = ?", "7", "group_name", "phone_numbers"));
        assertEquals(Arrays.asList("+15550001;Ann", "+15550002;Bob"), rows(TMAppContentProvider.TM_GROUP_CONTACTS_CONTENT_URI,
                "counter = ?", "1", "mobile", "display_name"));
        assertEquals(Arrays.asList("+15550009;1000"), rows(UriDeclarationsApp.TMCallback.CONTENT_URI,
                "msg_id = ?", "11", "callback_number", "timestamp"));
        assertEquals(Arrays.asList("2"), rows(TMAppContentProvider.PRIORITY_CONTENT_URI, "msg_id = ?", "11", "priority_num"));
        // thread_locked was never inserted, yet the row reads 1 for it.
        assertEquals(Arrays.asList("1;1"), rows(TMAppContentProvider.THREAD_INFO_CONTENT_URI,
                "thread_id = ?", "3", "thread_mute", "thread_locked"));
    }

    @Test
    public void appProviderMergesPhoneAndCompanyContacts() {
        // Registers PhoneContacts under the contacts authority and grants READ_CONTACTS, without
        // which the merge cannot read phone contacts.
        ProviderInfo phoneContacts = new ProviderInfo();
        phoneContacts.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(phoneContacts);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "display_name", "Bob Company", "mobile", "+15550002",
                "contact_type", 1, "local_raw_id", 21);
        insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "display_name", "carl Company", "mobile", "+15550003",
                "contact_type", 1, "local_raw_id", 22);
        // The order shows a case-insensitive sort by name: in a plain binary order "carl" would
        // come after "Dan Phone".
        assertEquals(Arrays.asList("Ann Phone", "Bob Company", "carl Company", "Dan Phone"),
                column(resolver.query(TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null, null, null, null), "display_name"));
    }

    @Test
    public void appProviderMergesACompanyContactWithoutAName() {
        ProviderInfo phoneContacts = new ProviderInfo();
        phoneContacts.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(phoneContacts);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A company contact with no display_name.
        insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, "mobile", "+15550004", "contact_type", 1, "local_raw_id", 23);
        // The nameless contact sorts first, ahead of the phone contacts.
        assertEquals(Arrays.asList(null, "Ann Phone", "Dan Phone"),
                column(resolver.query(TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null, null, null, null), "display_name"));
        // the contacts screen's merge, in the mode it runs in
        CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
        assertEquals(Arrays.asList(null, "Ann Phone", "Dan Phone"),
                column(resolver.query(TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI, null, null, null, null), "display_name"));
    }

    @Test
    public void unknownUrisAreRefused() {
        // the SMS provider logs an invalid request and answers nothing; the other two throw
        assertNull(resolver.query(Uri.parse(SMS + "/unknown"), null, null, null, null));
        // Unlike the SMS provider, an unknown path here throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(
                Uri.parse("content://com.tm.mms.TeleMessageClientApp.data.contentprovider.app/unknown"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(
                Uri.parse("content://" + TMContentProvider.AUTHORITY + "/unknown"), new ContentValues()));
    }

    /** The phone's contacts (com.android.contacts), which Robolectric has no provider for. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, projection, selection and order: every query returns these two
            // rows.
            MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name" });
            contacts.addRow(new Object[] { 1, "Ann Phone" });
            contacts.addRow(new Object[] { 2, "Dan Phone" });
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the tests only read phone contacts.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Inserts a row of column, value pairs. */
    private void insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // Pairs go column, value; an odd count overruns the array. Every value is stored as its
        // String form, so numbers become text.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // A null result means the provider did not store the row.
        assertNotNull(resolver.insert(uri, values));
    }

    /** The rows the selection finds, each as its columns' values joined by ";", ordered by the first. */
    private List<String> rows(Uri uri, String selection, String arg, String... columns) {
        List<String> rows = new ArrayList<>();
        // Sorts by the first column and binds one argument to the selection's single "?";
        // getString(i) depends on the projection keeping this column order.
        try (Cursor c = resolver.query(uri, columns, selection, new String[] { arg }, columns[0])) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(c.getString(i));
                }
                rows.add(String.join(";", row));
            }
        }
        return rows;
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
        // Provider thread ids carry the app's offset; reverting it gives the _id in the threads
        // table.
        long threadId = CommonUtils.revertOffsetID(appThreadId);
        // Reads the database directly, bypassing the provider, to see the counters the provider
        // maintains.
        Cursor c = TMMsgDatabaseHelper.getInstance(TestSupport.context()).getReadableDatabase().rawQuery(
                "SELECT message_count, snippet FROM threads WHERE _id = ?", new String[] { Long.toString(threadId) });
        c.moveToFirst();
        List<String> row = Arrays.asList(c.getString(0), c.getString(1));
        c.close();
        return row;
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        // Starts from the cursor's current position and closes the cursor when done.
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndex(name)));
        }
        c.close();
        return values;
    }
}
