/*
 * Tests what the "newUpdate" push applies. In each test the server holds queued commands, settings
 * or a user status for ME. pushNewUpdateAndRunJob delivers the push, runs the first scheduled
 * CommunicateWithServerService job and waits until Robolectric marks it finished, because the work
 * ends after runScheduledJobs returns. The checks read the server (commands gone), the provider
 * and ServerSettings, the credentials store and started activities. The doze test instead follows
 * the push into IdleService, a foreground service.
 */
package com.tm.mms.TeleMessageClientApp.server;

import static com.tm.mms.TeleMessageClientApp.TestSupport.context;
import static com.tm.mms.TeleMessageClientApp.TestSupport.runScheduledJobs;
import static com.tm.mms.TeleMessageClientApp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.google.firebase.messaging.RemoteMessage;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.gcm.TMFcmListenerService;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.server.comunication.IdleService;
import com.tm.mms.TeleMessageClientApp.server.settings.ServerSettings;
import com.tm.mms.TeleMessageClientApp.utils.TMCredentialsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Collections;

import messagingserver.MessagingServer;

/**
 * Commands and settings the server holds for the user reach the app through the "newUpdate" push:
 * TMFcmListenerService queues GET_USER_UPDATES, the scheduled CommunicateWithServerService runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {

    private static final String ME = "+15550100";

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

    /** The push, then the job it schedules, run to its end. */
    private static void pushNewUpdateAndRunJob() {
        TestSupport.push("newUpdate");
        // Takes the first job run. If the push scheduled none, get(0) fails the test here.
        CommunicateWithServerService job = runScheduledJobs(CommunicateWithServerService.class).get(0);
        // The job finishes asynchronously, so waiting on getIsJobFinished keeps the assertions
        // from reading state that is only half applied.
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void wipeResetPinAndSettingsAreAppliedAndConfirmed() {
        ContentValues group = new ContentValues();
        group.put("group_id", 77);
        group.put("group_name", "Team");
        // A group row exists before the update, so its disappearance shows the table was emptied.
        context().getContentResolver().insert(TMAppContentProvider.TM_GROUPS_CONTENT_URI, group);
        // A PIN is set beforehand so the empty PIN asserted later shows a reset and not an unset
        // default.
        ServerSettings.getInstance(context()).setPINCode(context(), "1234");
        // Queues two commands for ME, identified only by their numbers 0 and 1. The update must
        // run them and confirm both.
        server.queueCommand(ME, 0);
        server.queueCommand(ME, 1);
        server.setSetting(ME, "APP_FORCE_PIN", "true");
        // The TTL is sent as the string "30". The check below expects 30 * 1000 = 30000 ms.
        server.setSetting(ME, "APP_MESSAGE_TTL", "30");

        pushNewUpdateAndRunJob();

        // A command still held by the server would mean the app never confirmed it.
        assertFalse(server.hasCommand(ME, 0));
        assertFalse(server.hasCommand(ME, 1));
        Cursor groups = context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI, null, null, null, null);
        assertEquals(0, groups.getCount());
        groups.close();
        boolean threadsDeleted = false;
        // Scans every delete the resolver recorded. Only the path is compared, so query parameters
        // on the URI don't matter. A null where marks a delete of all conversations rather than of
        // chosen threads.
        for (ShadowContentResolver.DeleteStatement delete : shadowOf(context().getContentResolver()).getDeleteStatements()) {
            threadsDeleted |= delete.getUri().getPath().equals(UriDeclarationsMsg.TMThreads.CONVERSATIONS_CONTENT_URI.getPath())
                    && delete.getWhere() == null;
        }
        assertTrue(threadsDeleted);
        assertEquals("", ServerSettings.getInstance(context()).getPINCode());
        assertTrue(ServerSettings.getInstance(context()).isEnforcePINCode());
        assertEquals(30000L, ServerSettings.getInstance(context()).getTTLMs());
    }

    @Test
    public void disabledUserIsSignedOut() {
        server.setUserStatus(ME, 45);

        pushNewUpdateAndRunJob();

        assertNull(TMCredentialsStore.getInstance().password(context()));
        // The default passed is true, so false here means the flag was actually stored as false
        // and not just missing.
        assertFalse(PrefManager.getBooleanPref(context(), R.string.signin_is_activated_key, true));
        // The next started activity must be the app's own launch activity, compared by component.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()).getComponent(),
                next.getComponent());
    }

    /** A high-priority push while the phone dozes runs its work in IdleService, in the foreground. */
    @Test
    public void highPriorityPushInDozeRunsInAForegroundServiceOnTheAppsChannel() {
        // The same user status as in disabledUserIsSignedOut, so the end result (no password) can
        // be checked here too.
        server.setUserStatus(ME, 45);
        // Puts the shadowed PowerManager into device-idle (doze) mode before the push arrives.
        shadowOf(context().getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);

        Robolectric.buildService(TMFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage(Collections.singletonMap("Type", "newUpdate"), RemoteMessage.PRIORITY_HIGH));
        Intent started;
        // Pops started services until IdleService turns up, skipping any others. If none was
        // started, the queue runs dry, started becomes null and the test fails on it.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(IdleService.class.getName()));
        // Builds the service with the intent that was actually sent and delivers it through
        // startCommand (flags 0, start id 1), as the system would.
        IdleService service = Robolectric.buildService(IdleService.class, started).create().startCommand(0, 1).get();

        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        // The foreground notification's channel must exist in NotificationManager, i.e. be one the
        // app registered.
        assertNotNull(context().getSystemService(NotificationManager.class).getNotificationChannel(channel));
        // The service stops itself when its work is done. The sign-out is checked only after that.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(TMCredentialsStore.getInstance().password(context()));
    }
}
