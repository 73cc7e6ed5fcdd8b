/*
 * Covers two server uploads from the main screen: the issue report, which sends the app's log, and
 * the version report sent on resume. setUp clears the version manager's singleton before signing
 * in, so each test starts as a fresh process in which the version has not yet been sent. Both
 * uploads finish asynchronously, so each test polls the test server until the expected data
 * arrives.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static com.tm.mms.TeleMessageClientApp.TestSupport.context;
import static com.tm.mms.TeleMessageClientApp.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.server.comunication.TMUpdateVersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

import messagingserver.MessagingServer;

/**
 * The issue report of the main screen's chat list menu uploads the app's log to the server; the
 * signed-in main screen reports the app version when it resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportTest {

    private static final String ME = "+15550100";

    private MessagingServer server;

    @Before
    public void setUp() {
        // a new process: the version is sent once per process
        ReflectionHelpers.setStaticField(TMUpdateVersionManager.class, "_instance", null);
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void issueReportUploadsTheLog() throws Exception {
        // The line must be logged before the report is made, so that the uploaded log can contain
        // it.
        Log.d("IssueReportTest", "a line for the report");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // clickMenuItem returns false when no menu item handles the id, so this also proves the
        // item is present.
        assertTrue(shadowOf(main).clickMenuItem(R.id.issue_report));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload runs off the main thread; reading the logs before they arrive would find an
        // empty list.
        waitFor(() -> !server.logsOf(ME).isEmpty());

        // The upload may hold several files; the test passes if any one of them, decoded as UTF-8,
        // holds the logged line.
        assertTrue(server.logsOf(ME).get(0).values().stream()
                .anyMatch(file -> new String(file, StandardCharsets.UTF_8).contains("a line for the report")));
        // The confirmation toast is expected only after the upload completes, so it is polled as
        // well.
        waitFor(() -> context().getString(R.string.log_report_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resumeOfTheMainScreenReportsTheVersion() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // The expected version is read from the installed package, so the test stays correct when
        // the version name changes.
        String version = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
        waitFor(() -> version.equals(server.appVersionOf(ME)));
    }
}
