/*
 * Creates a broadcast list on CreateBroadcast, opened as the compose screen opens it, with two
 * company contacts already chosen. The test sets the list name and accepts once the accept menu
 * item has become visible. It then checks that exactly one broadcast thread exists in the IP
 * threads table with the name and two recipient ids. It also checks that the compose screen is
 * started with that thread's offset id and that the thread holds one message of type 73 whose body
 * is the "created new broadcast list" text for 2 members.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import messagingserver.MessagingServer;

/** A new broadcast list made on the broadcast screen that the compose screen opens. */
@RunWith(RobolectricTestRunner.class)
public class CreateBroadcastTest {

	/**
	 * A new server per test, stopped in tearDown.
	 */
	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "+15550000100", "secret");
		// The IP-only mode is set before any screen is built, the same mode the other screen tests
		// use.
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		DeviceContacts.install();
		DeviceContacts.addCompanyContact("Bob Company", "+15550000002", 501);
		DeviceContacts.addCompanyContact("Erin Company", "+15550000005", 502);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void makesTheBroadcastThreadAndItsLabel() {
		ArrayList<ContactData> members = new ArrayList<ContactData>();
		// Members are passed as server contacts with the same server ids their device contacts got
		// in setUp.
		members.add(new ContactData("Bob Company", "+15550000002", 501, ContactData.SERVER_TM_CONTACT));
		members.add(new ContactData("Erin Company", "+15550000005", 502, ContactData.SERVER_TM_CONTACT));
		// The extras mimic the compose screen's call: coming from a new message, with an empty
		// draft.
		Intent intent = new Intent(TestSupport.context(), CreateBroadcast.class).putExtra("fromNewMessage", true)
				.putExtra("draft", "").putExtra("selected_contacts", members);
		CreateBroadcast activity = Robolectric.buildActivity(CreateBroadcast.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.list_name)).setText("Friends");
		// The accept item shows only after the name is entered and is not shown at once, so the
		// test polls until it is visible before clicking.
		TestSupport.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.contactlist_accept).isVisible());
		shadowOf(activity).clickMenuItem(R.id.contactlist_accept);

		// "broadcast_id > 0" keeps only broadcast threads, so ordinary chats cannot be counted.
		Cursor thread = TestSupport.context().getContentResolver().query(
				CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI),
				new String[] { "_id", "broadcast_name", "recipient_ids" }, "broadcast_id > 0", null, null);
		assertEquals(1, thread.getCount());
		thread.moveToFirst();
		assertEquals("Friends", thread.getString(1));
		// recipient_ids is a space-separated list, so two entries mean one id per member.
		assertEquals(2, thread.getString(2).split(" ").length);
		Intent compose = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
		// The compose intent carries the offset form of the row's raw _id, converted by
		// changeToOffsetID, not the raw id itself.
		assertEquals(CommonUtils.changeToOffsetID(thread.getLong(0)), compose.getLongExtra("thread_id", -1));

		// The label is looked up in the same thread by its message type, and the thread's _id is
		// used as read from the threads table.
		Cursor label = TestSupport.context().getContentResolver().query(
				CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.CONTENT_URI),
				new String[] { "body" }, "thread_id=? AND tm_msg_type=73", new String[] { thread.getString(0) }, null);
		assertEquals(1, label.getCount());
		label.moveToFirst();
		// The expected text is the string resource formatted with the member count "2", so it
		// follows the resource if its wording changes.
		assertEquals(TestSupport.context().getString(R.string.you_created_new_broadcast_list_message, "2"),
				label.getString(label.getColumnIndex("body")));
		// Both cursors are closed only after the last read, since the label query used the thread
		// cursor's id.
		label.close();
		thread.close();
	}

}
