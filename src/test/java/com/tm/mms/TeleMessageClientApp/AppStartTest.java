package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ttl.TTLServiceIP;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app's start: Robolectric creates the manifest's Application, whose onCreate opens the
 * databases, loads the preference defaults and starts the TTL service.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    @Before
    public void newProcess() {
        TestSupport.forgetPreviousApp();
    }

    @Test
    public void onCreateMakesDatabasesLoadsDefaultsAndStartsTtlService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TeleMessageApp);

        // the start reads drafts (DraftCache), which makes the messages database; the app database
        // is made on its first use
        assertTables(app, "tm_msg.db", "sms", "threads", "canonical_addresses", "pdu", "settings", "message_conf");
        assertTables(app, "tm_app.db", "groups", "table_group_members", "thread_info", "tm_contacts", "table_msg_status");

        // a default of each preference screen initCaches loads (storage_pref_screen declares none)
        Map<String, ?> prefs = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        assertEquals("1", prefs.get("pref_key_conversation_style_setting"));   // customstyle
        assertEquals(false, prefs.get("pref_key_auto_delete"));                 // advanced
        assertEquals("5", prefs.get("pref_emg_reminder_interval_list"));        // emgreminder
        assertEquals(true, prefs.get("pref_short_code_category_key_cb"));       // messages
        assertEquals("content://settings/system/notification_sound", prefs.get("pref_key_ringtone")); // notification
        assertEquals("3", prefs.get("pref_key_display_font_sizes"));            // preferences_main_ip
        assertEquals(true, prefs.get("pref_popup_mark_read_key"));              // popup_pref_screen_ip

        // this build's mode (CommonUtils) is IP: the IP TTL service's work (job 1904) is enqueued
        assertTrue(CommonUtils.getInstance(app).getSupportIpMessaging());
        JobInfo ttlJob = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1904);
        assertEquals(TTLServiceIP.class.getName(), ttlJob.getService().getClassName());
    }

    @Test
    public void defaultValuesChangeOnceOnly() {
        TeleMessageApp app = (TeleMessageApp) RuntimeEnvironment.getApplication();
        // the first start changed the defaults and noted it
        assertTrue(PrefManager.getBooleanPref(app, R.string.pref_change_default_value, false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checked_message_limits", false));

        // the user picks another value; the next start keeps it
        PrefManager.setStringPref(app, R.string.pref_key_message_display_contact_picture_setting, "3");
        app.onCreate();
        assertEquals("3", PrefManager.getStringPref(app, R.string.pref_key_message_display_contact_picture_setting));
    }

    private static void assertTables(Application app, String database, String... tables) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> found = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                found.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        assertTrue(database + " has " + found, found.containsAll(Arrays.asList(tables)));
    }
}
