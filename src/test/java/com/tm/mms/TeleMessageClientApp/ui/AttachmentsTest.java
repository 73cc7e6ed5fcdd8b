/*
 * Drives received attachments through the app's screens, with a local messaging server that each
 * test starts and signs in to first and stops afterwards. The event test follows a .vcs file from
 * the server to the notification, the conversation row and ShowAppointmentActivity, then checks
 * the row written to the calendar provider. The contact tests skip the server: attachment() writes
 * .vcf text into the app's files directory, and the resulting URI is read by VCardAttachmentModel,
 * AttachedContactDetailsActivityBase and ShowContactActivity. rows() renders a ListView's adapter
 * rows as text so they can be compared.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.DeviceCalendar;
import com.tm.mms.TeleMessageClientApp.DeviceContacts;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.vcard.VCardContact;
import com.tm.mms.TeleMessageClientApp.model.VCardAttachmentModel;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import messagingserver.MessagingServer;

/**
 * Attachments of received messages, each from the screen that opens it: an event (vCalendar), a
 * contact card (vCard), a location.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * The signed-in number, which every message the server sends is addressed to.
     */
    private static final String ME = "+15551230000";

    private MessagingServer server;
    private Context context;

    @Before
    public void start() {
        server = TestSupport.startServer();
        context = TestSupport.context();
        TestSupport.signIn(server, ME, "secret1");
    }

    @After
    public void stop() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void eventInAMessageIsShownAndAddedToTheCalendar() {
        DeviceCalendar.install();
        // The id of the new calendar is kept so the event can be checked as landing in this
        // calendar and no other.
        long calendar = DeviceCalendar.addCalendar("Work");
        String event = "BEGIN:VEVENT\r\nSUMMARY:Team lunch\r\nLOCATION:Corner cafe\r\n"
                + "DTSTART:20270105T120000Z\r\nDTEND:20270105T133000Z\r\nEND:VEVENT\r\n";
        server.sendFile("+15551230001", ME, "", "team lunch.vcs", "text/x-vcalendar", event.getBytes());
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE); // as the user grants it to the file row

        // the conversation from the notification; its row's file, once downloaded, tapped
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is replayed into ComposeMessageActivity, which opens
        // the conversation the way a tap on the notification would.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ListView history = Robolectric.buildActivity(ComposeMessageActivity.class, tap).setup().get().findViewById(R.id.history);
        // Each poll has populateItems fill the ListView's children from its adapter. The loop ends
        // once there is exactly one row and its document info text is non-empty, which the test
        // takes to mean the download has finished.
        TestSupport.waitFor(() -> {
            shadowOf(history).populateItems();
            return history.getChildCount() == 1 && ((TextView) history.getChildAt(0).findViewById(R.id.document_info_text_view)).length() > 0;
        });
        history.getChildAt(0).findViewById(R.id.document_info_layout).performClick();
        // The click only records the started activity. Its intent is checked here and then used to
        // build the screen by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShowAppointmentActivity.class.getName(), intent.getComponent().getClassName());
        ShowAppointmentActivity screen = Robolectric.buildActivity(ShowAppointmentActivity.class, intent).setup().get();
        assertEquals("Team lunch", ((TextView) screen.findViewById(R.id.NameTextView)).getText().toString());
        ListView list = screen.findViewById(R.id.ContactInfoList);
        // rows() joins each title and value with ": ", so the location row's label must come from
        // the vcal_location string.
        assertTrue(rows(list).contains(context.getString(R.string.vcal_location) + ": Corner cafe"));

        screen.findViewById(R.id.ImportButton).performClick();
        // The import asks which calendar to use. Item 0 is expected to be the Work calendar added
        // above, and the calendar_id check confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // the calendar to add it to
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(calendar, c.getLong(c.getColumnIndex("calendar_id")));
            assertEquals("Team lunch", c.getString(c.getColumnIndex("title")));
            assertEquals("Corner cafe", c.getString(c.getColumnIndex("eventLocation")));
            // dtstart is DTSTART in epoch milliseconds (UTC, as the Z says). dtend adds 90 × 60000
            // = 5,400,000 ms, the 12:00 to 13:30 span of DTEND.
            assertEquals(1799150400000L, c.getLong(c.getColumnIndex("dtstart")));
            assertEquals(1799150400000L + 90 * 60000, c.getLong(c.getColumnIndex("dtend")));
        }
        // Two seconds of main-looper time let the import's toast appear and the screen start
        // finishing before both are checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.import_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void contactCardWithTwoContactsIsShownAndImported() throws Exception {
        DeviceContacts.install();
        Uri card = attachment("contacts.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Dana Levi\r\nTEL;CELL:+15550101\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Omer Cohen\r\nTEL;WORK:+15550202\r\nEMAIL;WORK:omer@example.com\r\nEND:VCARD\r\n");
        AttachedContactDetailsActivityBase screen = Robolectric.buildActivity(AttachedContactDetailsActivityBase.class,
                new Intent(context, AttachedContactDetailsActivityBase.class)
                        .putExtra(ChatListItemBase.VCARD_ATTACHMENT_URI_KEY, card.toString())).setup().get();
        RecyclerView fields = screen.findViewById(R.id.recyclerViewAttachedContactDetailsActivityBase);
        assertEquals(3, fields.getAdapter().getItemCount()); // both contacts' numbers and the email

        // each contact of the card imported from its own ShowContactActivity
        List<VCardContact> entries = new VCardAttachmentModel(context, card).getContactInfo();
        // The scan starts at 1 because entry 0 opens the first contact, and it stops at the next
        // full-name entry. For example, full names at 0 and 2 give sublists [0,2) and [2,size).
        // Without a second full name, get() would run past the end and throw.
        int second = 1;
        while (!entries.get(second).isFullName()) {
            second++;
        }
        // Each sublist is copied into an ArrayList so it goes into the intent as a Serializable,
        // which a subList view is not.
        for (List<VCardContact> contact : Arrays.asList(entries.subList(0, second), entries.subList(second, entries.size()))) {
            ShowContactActivity show = Robolectric.buildActivity(ShowContactActivity.class, new Intent(context, ShowContactActivity.class)
                    .putExtra(ShowContactActivity.VCARD_LIST, new ArrayList<>(contact))).setup().get();
            show.findViewById(R.id.ImportButton).performClick();
        }
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { "display_name", "data1" }, null, null, "display_name")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Dana Levi +15550101", c.getString(0) + " " + c.getString(1));
            c.moveToNext();
            assertEquals("Omer Cohen +15550202", c.getString(0) + " " + c.getString(1));
        }
    }

    @Test
    public void foldedNoteOfAContactCardKeepsTheSpaceBeforeTheFold() throws Exception {
        // A fold is CRLF followed by one space. Unfolding drops only those three characters, so
        // the space after "the" survives and joins the two words.
        Uri card = attachment("note.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dana Levi\r\nNOTE:Call me after the \r\n meeting\r\nEND:VCARD\r\n");
        List<VCardContact> entries = new VCardAttachmentModel(context, card).getContactInfo();
        // The note is the card's last field, so it is read from the last entry.
        assertEquals("Call me after the meeting", entries.get(entries.size() - 1).getValue());
    }

    @Test
    public void malformedContactCardIsNotRead() throws Exception {
        // The card text has no END:VCARD line.
        Uri card = attachment("broken.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Dana Levi\r\n");
        // An unterminated card yields null rather than an empty list.
        assertNull(new VCardAttachmentModel(context, card).getContactInfo());
    }

    @Test
    public void malformedContactCardOpensWithNoFields() throws Exception {
        Uri card = attachment("broken.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Dana Levi\r\n");
        AttachedContactDetailsActivityBase screen = Robolectric.buildActivity(AttachedContactDetailsActivityBase.class,
                new Intent(context, AttachedContactDetailsActivityBase.class)
                        .putExtra(ChatListItemBase.VCARD_ATTACHMENT_URI_KEY, card.toString())).setup().get();
        RecyclerView fields = screen.findViewById(R.id.recyclerViewAttachedContactDetailsActivityBase);
        // The same unterminated card that the model turns into null opens the screen with an empty
        // field list instead of failing.
        assertEquals(0, fields.getAdapter().getItemCount());
    }

    /** An attachment as the download leaves it in the app's files. */
    private Uri attachment(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Each row the list shows, as "title: value". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called with no recycled view, so every adapter row is built fresh and
            // read, including rows that are not laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.TitleTextVie)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.DataTextView)).getText());
        }
        return rows;
    }
}
