/*
 * Creates a group on CreateNewList and checks both the server's record and the app's record of it.
 * The group screen is reached in two ways: directly with a compose-style intent, or from the main
 * menu's "New group" through the contact picker. Both routes then go through
 * namesAndSendsTheGroup, which names the group, accepts and waits for the compose screen. It then
 * compares the single row in the groups table against the server's name and members for the same
 * group id and checks that the compose screen opens the group's thread. A blank name must keep the
 * accept item hidden and make no request even when it is tapped.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.ComposeMessageActivity;
import com.tm.mms.TeleMessageClientApp.ui.MainActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.ui.contacts.CreateNewList;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import messagingserver.MessagingServer;

/** A new group made on the group screen that the compose screen or the main menu's contact picker opens. */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

	/**
	 * The creator's number, which the server adds to the group's members alongside the two chosen
	 * contacts.
	 */
	private static final String ME = "+15550000100";

	/**
	 * A new server per test, stopped in tearDown.
	 */
	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, ME, "secret");
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		DeviceContacts.install();
		// Each company contact is also registered as a server user, so the server can make them
		// group members.
		addCompanyContact("Bob Company", "+15550000002", 501);
		addCompanyContact("Erin Company", "+15550000005", 502);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void sendsTheGroupStoresItAndOpensItsChat() {
		// The compose route: the group screen opens with both members already chosen.
		namesAndSendsTheGroup(Robolectric.buildActivity(CreateNewList.class, fromCompose()).setup().get());
	}

	/** The main menu's "New group": the contacts chosen in the picker are the members of the group named next. */
	@Test
	public void newGroupFromTheMainMenu() {
		// The company contact count is set before the main screen starts, matching the two
		// contacts from setUp.
		PrefManager.setIntPref(TestSupport.context(), R.string.server_contact_num, 2);
		// A launcher intent starts MainActivity the way the home screen would.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(main).clickMenuItem(R.id.conversation_list_new_group_menu);
		// The picker is built from the intent the menu item started, not from one made by hand.
		AddContactsActivity picker = Robolectric.buildActivity(AddContactsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The picker's rows live in the ListFragment placed in the realtabcontent container.
		ListView contacts = ((ListFragment) picker.getFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
		ListRows.click(contacts, R.id.contact_name, "Bob Company");
		ListRows.click(contacts, R.id.contact_name, "Erin Company");
		shadowOf(picker).clickMenuItem(R.id.contactlist_accept);

		// After accepting, the picker closes and hands the chosen contacts to the naming screen in
		// the intent it starts.
		assertTrue(picker.isFinishing());
		Intent naming = shadowOf(picker).getNextStartedActivity();
		assertEquals(CreateNewList.class.getName(), naming.getComponent().getClassName());
		namesAndSendsTheGroup(Robolectric.buildActivity(CreateNewList.class, naming).setup().get());
	}

	/** Names the group "Team" and accepts: the server makes it with the user and both contacts, the app stores it and opens its chat. */
	private void namesAndSendsTheGroup(CreateNewList activity) {
		((EditText) activity.findViewById(R.id.list_name)).setText("Team");
		// The accept item becomes visible only once a name is entered, so the test polls for it
		// before clicking.
		TestSupport.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.contactlist_accept).isVisible());
		shadowOf(activity).clickMenuItem(R.id.contactlist_accept);

		// The compose screen starts only after the group request completes, so the test waits for
		// it before reading the groups table.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Cursor group = TestSupport.context().getContentResolver().query(TMAppContentProvider.TM_GROUPS_CONTENT_URI,
				new String[] { "group_id", "group_name", "phone_numbers", "thread_id" }, null, null, null);
		assertEquals(1, group.getCount());
		group.moveToFirst();
		// The app stores the server's group id, so the same id is used to ask the server for the
		// name and members.
		long groupId = group.getLong(0);
		assertEquals("Team", group.getString(1));
		assertEquals("Team", server.groupName(groupId));
		// The members are compared as a set; besides the two chosen contacts they include the
		// creator, ME.
		assertEquals(Set.of(ME, "+15550000002", "+15550000005"), new HashSet<String>(server.groupMembers(groupId)));
		for (String member : server.groupMembers(groupId)) {
			// phone_numbers is checked only to contain each member, so its separator and order are
			// left open; the stored string is the failure message.
			assertTrue(group.getString(2), group.getString(2).contains(member));
		}

		Intent compose = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
		// Unlike a broadcast's, the group's thread id is passed to compose exactly as stored,
		// without an offset conversion.
		assertEquals(group.getLong(3), compose.getLongExtra("thread_id", -1));
		group.close();
	}

	@Test
	public void aGroupWithoutANameIsRefused() {
		CreateNewList activity = Robolectric.buildActivity(CreateNewList.class, fromCompose()).setup().get();
		((EditText) activity.findViewById(R.id.list_name)).setText("   ");
		// Idling the main looper lets the name field's text handling run; a whitespace-only name
		// leaves accept hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.contactlist_accept).isVisible());

		// Even when tapped, the request is not made: no progress shown, nothing sent.
		shadowOf(activity).clickMenuItem(R.id.contactlist_accept);
		// No dialog at all means no progress dialog was shown for a request.
		assertNull(ShadowDialog.getLatestDialog());
		// Nothing is started, so the compose screen is not opened for an unnamed group.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** The group screen as the compose screen opens it, with the recipients it had. */
	private static Intent fromCompose() {
		// Both members are server contacts with the ids used in setUp, as the compose screen would
		// pass them.
		ArrayList<ContactData> members = new ArrayList<ContactData>();
		members.add(new ContactData("Bob Company", "+15550000002", 501, ContactData.SERVER_TM_CONTACT));
		members.add(new ContactData("Erin Company", "+15550000005", 502, ContactData.SERVER_TM_CONTACT));
		// The extras mimic the compose screen's call: coming from a new message, with an empty
		// draft.
		return new Intent(TestSupport.context(), CreateNewList.class).putExtra("fromNewMessage", true)
				.putExtra("draft", "").putExtra("selected_contacts", members);
	}

	/**
	 * Registers the number on the server with a fixed password before adding the device contact,
	 * so the contact is both a server user and a company contact.
	 */
	private void addCompanyContact(String name, String number, long serverId) {
		server.addUser(number, "pw");
		DeviceContacts.addCompanyContact(name, number, serverId);
	}
}
