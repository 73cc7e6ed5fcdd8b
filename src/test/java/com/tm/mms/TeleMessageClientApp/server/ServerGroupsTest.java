/*
 * Tests group sync. Each test gets a server with ME signed in. pushGroupUpdateAndRunJob sends the
 * "dialogGroupUpdate" push, runs the first scheduled job and waits for it to finish. Two groups
 * are made on the server, one before each push, so the first sync and the later one both run.
 * nameAndOwner and picture read the groups table through the provider. members joins the thread
 * tables directly in the app's database to list a group thread's numbers.
 */
package com.tm.mms.TeleMessageClientApp.server;

import static com.tm.mms.TeleMessageClientApp.TestSupport.context;
import static com.tm.mms.TeleMessageClientApp.TestSupport.runScheduledJobs;
import static com.tm.mms.TeleMessageClientApp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.TMMsgDatabaseHelper;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import messagingserver.MessagingServer;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Groups made on other devices reach the app through the "dialogGroupUpdate" push and the scheduled
 * CommunicateWithServerService: all groups (TMGetGroups) the first time, group operations
 * (TMGetGroupOperations) after that; a group's avatar is fetched (getGroupImage) and stored with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerGroupsTest {

    private static final String ME = "+15550100";
    private static final String OWNER = "+15550111";
    private static final String OTHER = "+15550122";

    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    /**
     * Like the helper in ServerCommandsTest: get(0) fails if no job was scheduled, and waitFor
     * covers work that ends after the job call returns.
     */
    private static void pushGroupUpdateAndRunJob() {
        TestSupport.push("dialogGroupUpdate");
        CommunicateWithServerService job = runScheduledJobs(CommunicateWithServerService.class).get(0);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    /** The group's name and owner as the groups table keeps them. */
    private static String nameAndOwner(long groupId) {
        Cursor c = context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[] { "group_name", "admin_name" }, "group_id = ?", new String[] { String.valueOf(groupId) }, null);
        assertTrue(c.moveToFirst());
        // Name and owner are joined with one space, matching the expected strings such as "Team "
        // + OWNER.
        String result = c.getString(0) + " " + c.getString(1);
        c.close();
        return result;
    }

    /** The numbers of the group's conversation thread. */
    private static Set<String> members(long groupId) {
        // Reads the app's SQLCipher database directly, since the thread-to-address join is not
        // exposed by the provider used here.
        SQLiteDatabase db = TMMsgDatabaseHelper.getInstance(context()).getReadableDatabase();
        // recipient_ids holds space-separated canonical_addresses ids. Padding both sides with
        // spaces makes the LIKE match whole ids only. For example, with ids "3 12", ' 3 12 '
        // matches '% 12 %' but not '% 1 %'.
        Cursor c = db.rawQuery("select address from canonical_addresses, threads where threads.group_id = ?"
                + " and (' ' || threads.recipient_ids || ' ') like ('% ' || canonical_addresses._id || ' %')",
                new String[] { String.valueOf(groupId) });
        Set<String> numbers = new HashSet<>();
        while (c.moveToNext()) {
            numbers.add(c.getString(0));
        }
        c.close();
        return numbers;
    }

    @Test
    public void groupsAndLaterGroupOperationsAreStoredWithMembers() {
        // Team is owned by OWNER with ME and OTHER as members and has a five-byte picture. Later
        // is made only after the first sync, so the second push must pick it up separately.
        long team = server.addGroup(OWNER, "Team", new byte[] { 1, 2, 3, 4, 5 }, ME, OTHER);

        pushGroupUpdateAndRunJob();
        long later = server.addGroup(OTHER, "Later", null, ME);
        pushGroupUpdateAndRunJob();

        assertEquals("Team " + OWNER, nameAndOwner(team));
        // The owner is expected among the thread's members as well as the two listed members.
        assertEquals(new HashSet<>(Arrays.asList(OWNER, ME, OTHER)), members(team));
        assertEquals("Later " + OTHER, nameAndOwner(later));
        assertEquals(new HashSet<>(Arrays.asList(OTHER, ME)), members(later));
        // the group's avatar is downloaded and stored with it
        waitFor(() -> Arrays.equals(new byte[] { 1, 2, 3, 4, 5 }, picture(team)));
    }

    /** The group's picture as the groups table keeps it, or null. */
    private static byte[] picture(long groupId) {
        try (Cursor c = context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
                new String[] { "group_picture" }, "group_id = ?", new String[] { String.valueOf(groupId) }, null)) {
            // Null when the group has no row. A row with no picture yields whatever getBlob
            // returns for that column.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }
}
