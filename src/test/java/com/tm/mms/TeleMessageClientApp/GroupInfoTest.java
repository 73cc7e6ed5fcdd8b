/*
 * Exercises the info screens of groups, broadcasts and distribution lists from start to finish
 * against a local messaging server. setUp starts the server, signs ME in, turns on IP-only
 * messaging and seeds three company contacts that are also server users. Group tests have the app
 * fetch the group through a push and a run of the scheduled service jobs, then open
 * InfoListActivity with the stored thread id. The assertions check the on-screen rows, the
 * server's membership and the app's stored group row, and waitFor is used where the change reaches
 * the server or the database later. tearDown stops the server and ends the process so that each
 * test starts afresh.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsDetailListActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateBroadcast;
import com.tm.mms.TeleMessageClientApp.ui.contacts.DistributionInfoList;
import com.tm.mms.TeleMessageClientApp.ui.contacts.InfoListActivity;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messagingserver.MessagingServer;

/** The info screen of a group: its members, and the changes an admin makes through the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

	/**
	 * ME is the signed-in user; the other three numbers are company contacts with server ids 501,
	 * 502 and 503.
	 */
	private static final String ME = "+15550000100";
	private static final String BOB = "+15550000002";
	private static final String ERIN = "+15550000005";
	private static final String FRANK = "+15550000006";

	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, ME, "secret");
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		DeviceContacts.install();
		// Each contact is registered on the server and also written to tm_contacts, so the rows
		// show the company name, not the number.
		addCompanyContact("Bob Company", BOB, 501);
		addCompanyContact("Erin Company", ERIN, 502);
		addCompanyContact("Frank Company", FRANK, 503);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void adminAddsRemovesAndRenamesThroughTheServer() {
		// ME is not a device or company contact, so its row shows the bare number.
		long team = server.addGroup(ME, "Team", null, BOB, ERIN);
		InfoListActivity info = openInfo(team);
		assertEquals("Team", ((EditText) info.findViewById(R.id.edit_display_name)).getText().toString());
		ListRows.assertShows(() -> list(info), R.id.contact_group_name, ME, "Bob Company", "Erin Company");

		// Bob's row, then "remove" and yes
		ListRows.click(list(info), R.id.contact_group_name, "Bob Company");
		// Item 3 is chosen by its position in the member dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		confirm();
		// The removal reaches the server after the click returns, so the test waits before
		// checking the list.
		TestSupport.waitFor(() -> !server.groupMembers(team).contains(BOB));
		ListRows.assertShows(() -> list(info), R.id.contact_group_name, ME, "Erin Company");

		// the picker's answer with Frank, then yes
		shadowOf(info).clickMenuItem(R.id.add_contact);
		// The picker itself is not run; its result is faked with a ContactData list under
		// "selected_contacts", as the picker would return it.
		Intent picker = shadowOf(info).getNextStartedActivity();
		ArrayList<ContactData> chosen = new ArrayList<ContactData>();
		chosen.add(new ContactData("Frank Company", FRANK, 503, ContactData.SERVER_TM_CONTACT));
		shadowOf(info).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_contacts", chosen));
		confirm();
		TestSupport.waitFor(() -> server.groupMembers(team).contains(FRANK));
		ListRows.assertShows(() -> list(info), R.id.contact_group_name, ME, "Erin Company", "Frank Company");

		info.findViewById(R.id.changeGroupName).performClick();
		((EditText) info.findViewById(R.id.edit_display_name)).setText("Team 2");
		info.findViewById(R.id.change_name_ok).performClick();
		TestSupport.waitFor(() -> "Team 2".equals(server.groupName(team)));
		// The stored row is updated after the server is, so each one is waited for on its own.
		TestSupport.waitFor(() -> "Team 2".equals(storedGroup(team)[0]));
		assertEquals(Set.of(ME, ERIN, FRANK), new HashSet<String>(server.groupMembers(team)));
		// phone_numbers holds the numbers joined by ";"; sets are compared so that order does not
		// matter.
		assertEquals(Set.of(ME, ERIN, FRANK), Set.of(storedGroup(team)[1].split(";")));
	}

	@Test
	public void memberExitsTheGroup() {
		// ME is not the first member here, so the exit menu item is used rather than the admin
		// actions.
		long team = server.addGroup(BOB, "Team", null, ME, ERIN);
		InfoListActivity info = openInfo(team);
		shadowOf(info).clickMenuItem(R.id.exit_group);
		confirm();

		TestSupport.waitFor(() -> !server.groupMembers(team).contains(ME));
		TestSupport.waitFor(() -> !storedGroup(team)[1].contains(ME));
		assertEquals(Set.of(BOB, ERIN), Set.of(storedGroup(team)[1].split(";")));
		// The participants header sits inside the list view, not in the activity layout.
		TextView header = (TextView) list(info).findViewById(R.id.participants);
		assertEquals(info.getString(R.string.not_part_of_group_msg), header.getText().toString());
	}

	@Test
	public void broadcastInfoShowsMembersAndRenamesHere() {
		long threadId = CreateBroadcast.createBroadcast(TestSupport.context(),
				List.of(Contact.get(BOB, true), Contact.get(ERIN, true)), List.of(), "Friends", "");
		// A group_id of 0 with the broadcast's thread id opens the same screen for a broadcast.
		Intent intent = new Intent(TestSupport.context(), InfoListActivity.class).putExtra("thread_id", threadId)
				.putExtra("group_id", 0L);
		InfoListActivity info = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
		assertEquals("Friends", ((EditText) info.findViewById(R.id.edit_display_name)).getText().toString());
		ListRows.assertShows(() -> list(info), R.id.contact_group_name, "Bob Company", "Erin Company");

		info.findViewById(R.id.changeGroupName).performClick();
		((EditText) info.findViewById(R.id.edit_display_name)).setText("Friends 2");
		info.findViewById(R.id.change_name_ok).performClick();
		// No wait is used, so the new name has to be stored before performClick returns; the row
		// is looked up by revertOffsetID of the returned thread id.
		Cursor thread = TestSupport.context().getContentResolver().query(
				CommonUtils.appendIPParameter(UriDeclarationsMsg.TMThreads.CONTENT_URI), new String[] { "broadcast_name" },
				"_id=?", new String[] { String.valueOf(CommonUtils.revertOffsetID(threadId)) }, null);
		thread.moveToFirst();
		assertEquals("Friends 2", thread.getString(0));
		thread.close();
	}

	@Test
	public void distributionListFromTheContactsScreenShowsItsMembers() {
		ContentValues values = new ContentValues();
		values.put("distribution_name", "Sales Team");
		long sales = ContentUris.parseId(TestSupport.context().getContentResolver()
				.insert(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, values));
		// The ids 501 and 503 are the server ids of the BOB and FRANK company contacts, so their
		// company names are expected on screen.
		for (long member : new long[] { 501, 503 }) {
			values = new ContentValues();
			values.put("distribution_id", sales);
			values.put("server_contact_id", member);
			TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_DISTRIBUTION_MEMBERS_PATH_CONTENT_URI, values);
		}
		ContactsDetailListActivity contacts = Robolectric.buildActivity(ContactsDetailListActivity.class).setup().get();
		contacts.findViewById(R.id.tab_distribution).performClick();
		ListView lists = ((ListFragment) contacts.getFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		ListRows.assertShows(() -> lists, R.id.contact_name, "Sales Team");
		ListRows.click(lists, R.id.contact_name, "Sales Team");

		Intent opened = shadowOf(contacts).getNextStartedActivity();
		DistributionInfoList info = Robolectric.buildActivity(DistributionInfoList.class, opened).setup().get();
		assertEquals("Sales Team", ((EditText) info.findViewById(R.id.edit_display_name)).getText().toString());
		ListRows.assertShows(() -> list(info), R.id.contact_group_name, "Bob Company", "Frank Company");
	}

	/** The group as the app receives it from the server, and its info screen as the chat list opens it. */
	private InfoListActivity openInfo(long groupId) {
		// The push makes the app schedule a server fetch, and running the jobs stores the group in
		// tm_groups with its thread id.
		TestSupport.push("dialogGroupUpdate");
		TestSupport.runScheduledJobs(CommunicateWithServerService.class);
		Cursor c = TestSupport.context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				new String[] { "thread_id" }, "group_id=?", new String[] { String.valueOf(groupId) }, null);
		c.moveToFirst();
		Intent intent = new Intent(TestSupport.context(), InfoListActivity.class).putExtra("thread_id", c.getLong(0))
				.putExtra("group_id", groupId);
		c.close();
		return Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
	}

	/** The stored group's name and phone numbers. */
	private static String[] storedGroup(long groupId) {
		// Expects the group to be stored already; the result holds the name and then the
		// ";"-joined numbers.
		Cursor c = TestSupport.context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				new String[] { "group_name", "phone_numbers" }, "group_id=?", new String[] { String.valueOf(groupId) }, null);
		c.moveToFirst();
		String[] group = { c.getString(0), c.getString(1) };
		c.close();
		return group;
	}

	private static ListView list(Activity info) {
		return (ListView) info.findViewById(R.id.broadcastListView);
	}

	private static void confirm() {
		// Answers the most recent dialog with its positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void addCompanyContact(String name, String number, long serverId) {
		server.addUser(number, "pw");
		DeviceContacts.addCompanyContact(name, number, serverId);
	}
}
