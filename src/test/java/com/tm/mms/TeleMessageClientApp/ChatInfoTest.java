/*
 * Signs in to a fresh messaging server and installs a device contact with two numbers. A message
 * from that contact is delivered through the server to create a real chat thread. The chat's info
 * screen is then opened for that thread, and its switches and sound dialog are used. The test
 * checks that all four settings land in a single thread_info row keyed by the thread id. setUp
 * must run before the test; tearDown stops the server and ends the process.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.ui.ChatInfoActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import messagingserver.MessagingServer;

/** The info screen of a one-to-one chat: its settings, kept in thread_info. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {

	/**
	 * The signed-in user's own number, which the server delivers the chat's message to.
	 */
	private static final String ME = "+15550000100";
	private static final String ALICE = "+15550000001";
	/**
	 * A second number of the same contact, so the info screen for ALICE has exactly one other
	 * number to list.
	 */
	private static final String ALICE_WORK = "+15550000002";

	/**
	 * A new server is started in each setUp and stopped in tearDown, so no test sees another's
	 * messages.
	 */
	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, ME, "secret");
		DeviceContacts.install();
		// Both numbers go on one contact, which shows as the name "Alice Local" and makes
		// ALICE_WORK the other number on ALICE's screen.
		DeviceContacts.addContact("Alice Local", ALICE, ALICE_WORK);
	}

	@After
	public void tearDown() {
		// The server is stopped before the process ends, the reverse of the setUp order.
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void lockMuteBlockAndRingtoneAreSavedForTheChat() {
		// The thread id comes from a delivered message rather than a direct insert, so thread_info
		// is keyed by the id the app itself gave the chat.
		long threadId = chatFrom(ALICE);
		Intent intent = new Intent(TestSupport.context(), ChatInfoActivity.class)
				.putExtra(ChatInfoActivity.PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY, ALICE).putExtra("thread_id", threadId);
		// setup() takes the activity through create, start and resume, so its views are laid out
		// before findViewById.
		ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, intent).setup().get();
		assertEquals("Alice Local", ((TextView) info.findViewById(R.id.nameTextViewAttachedContactDetailsActivityBase)).getText().toString());
		// The contact's other number is listed; a tap opens its own info.
		RecyclerView others = info.findViewById(R.id.recyclerViewAttachedChatInfoActivity);
		// Child 0 is the only row, because the contact has just one number besides ALICE.
		others.getChildAt(0).findViewById(R.id.phone_number_chat_info_item_text_view).performClick();
		// Only the number extra of the started intent is checked, not the activity it was built
		// from.
		assertEquals(ALICE_WORK, shadowOf(info).getNextStartedActivity().getStringExtra(ChatInfoActivity.PHONE_NUMBER_FOR_CHAT_INFO_ACTIVITY_KEY));

		((Switch) info.findViewById(R.id.lock_chat_toggle_button)).setChecked(true);
		((Switch) info.findViewById(R.id.mute_chat_toggle_button)).setChecked(true);
		((Switch) info.findViewById(R.id.blocknumber_toggle_button)).setChecked(true);
		info.findViewById(R.id.custom_ringtone_chat_button_layout).performClick();
		AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
		// The first sound in the list is picked and then confirmed; the assertion below shows that
		// this item stores the default notification URI.
		shadowOf(sounds).clickOnItem(0);
		sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The query filters by this thread only; a count of exactly 1 means the three switches and
		// the sound update one shared row and do not add separate rows.
		Cursor settings = TestSupport.context().getContentResolver().query(TMAppContentProvider.THREAD_INFO_CONTENT_URI,
				new String[] { "thread_locked", "thread_mute", "block_number", "thread_sound" }, "thread_id=?",
				new String[] { String.valueOf(threadId) }, null);
		assertEquals(1, settings.getCount());
		settings.moveToFirst();
		// Each switched-on setting is stored as the integer 1 (lock, mute, block, in projection
		// order).
		assertEquals(1, settings.getInt(0));
		assertEquals(1, settings.getInt(1));
		assertEquals(1, settings.getInt(2));
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(), settings.getString(3));
		settings.close();
	}

	/** The chat a message from the number makes when it arrives, as the chat list shows its id. */
	private long chatFrom(String number) {
		// The message goes from the contact's number to ME through the server; the app only learns
		// of it after the push and the scheduled server jobs run, in that order.
		server.sendMessage(number, ME, "hello");
		TestSupport.push("Get Inbox");
		TestSupport.runScheduledJobs(CommunicateWithServerService.class);
		Cursor inbox = TestSupport.context().getContentResolver().query(
				CommonUtils.appendIPParameter(UriDeclarationsMsg.TMSms.Inbox.CONTENT_URI), null, null, null, null);
		// There is no emptiness check: if nothing arrived, moveToFirst fails and getLong throws,
		// which fails the test.
		inbox.moveToFirst();
		long threadId = inbox.getLong(inbox.getColumnIndex("thread_id"));
		inbox.close();
		return threadId;
	}
}
