/*
 * Drives the older tab-based contact picker and its group screens against the contacts provider,
 * with Carol and Alice added as device contacts before every test. Tab activities are built
 * through startInTab with a chosen parent, so the first test reads the chosen contacts off the tab
 * host activity, not off the tab. The second test writes a phone-book group and a membership row
 * straight into ContactsContract. It then adds Alice through one screen, lists members in another,
 * and renames and deletes the group through the group list's long-press menu. After each step it
 * reads the provider back through the column helpers.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddContactsToGroupActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddGroupTabGroupActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddGroupsActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ShowGroupContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.AddContactsMainTabActivity;
import com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups.ContactsListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

/**
 * The older contact picker, a tab host whose tabs are activities, and the phone-book groups its
 * groups tab edits. Robolectric does not run activities inside a tab host (LocalActivityManager),
 * so each tab's activity is started as the tab host starts it, with the tab host as its parent.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderPickerAndPhoneGroupsTest {

	private MessagingServer server;
	/**
	 * The id returned by addContact for Carol, used later as the RAW_CONTACT_ID of her group
	 * membership row.
	 */
	private long carol;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "+15550000100", "secret");
		DeviceContacts.install();
		carol = DeviceContacts.addContact("Carol Local", "+15550000003");
		// Added after Carol, yet the picker's list shows it first, so the expected order there is
		// not insertion order.
		DeviceContacts.addContact("Alice Local", "+15550000001");
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void olderPickerReturnsTheChosenContactThroughItsTabHost() {
		AddContactsMainTabActivity main = Robolectric.buildActivity(AddContactsMainTabActivity.class).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		// this build has IP messaging: contacts and recents, no groups tab
		assertNull(tabs.getSpecByTag(main.getString(R.string.add_group_tab_tag)));
		// The recents tab opens the same AddContactsActivity class as the contacts tab; only its
		// tag differs.
		Intent recents = contentOf(tabs.getSpecByTag(main.getString(R.string.add_recent_tab_tag)));
		assertEquals(AddContactsActivity.class.getName(), recents.getComponent().getClassName());

		AddContactsActivity contacts = startInTab(contentOf(tabs.getSpecByTag(main.getString(R.string.add_contacts_tab_tag))), main);
		ListView list = (ListView) contacts.findViewById(R.id.ListViewContactList);
		ListRows.assertShows(() -> list, R.id.textViewContactName, "Alice Local", "Carol Local");
		// The list has no child views until the shadow populates them; row 0 is Alice, by the
		// order just asserted.
		shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		contacts.findViewById(R.id.buttonConfirm_contact).performClick();

		// The chosen contacts come back on the tab host activity, the parent that startInTab gave
		// the tab.
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		@SuppressWarnings("unchecked")
		List<ContactsListItem> chosen = (ArrayList<ContactsListItem>) shadowOf(main).getResultIntent()
				.getSerializableExtra("selected_contacts");
		assertEquals(1, chosen.size());
		assertEquals("Alice Local", chosen.get(0).getContactName());
		assertEquals("+15550000001", chosen.get(0).getPhones().get(0).getContactPhoneNumber());
	}

	@Test
	public void phoneBookGroupIsFilledRenamedAndDeleted() {
		// Made in the phone's contacts app before the picker opens, with Carol in it.
		long family = addPhoneBookGroup("Family");
		// The three values a Data row needs to count as a group membership: whose it is, its
		// mimetype, and which group.
		ContentValues member = new ContentValues();
		member.put(GroupMembership.RAW_CONTACT_ID, carol);
		member.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		member.put(GroupMembership.GROUP_ROW_ID, family);
		// Written through the resolver before any picker screen opens, so the group list and
		// member screens find it on their first load.
		TestSupport.context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
		AddContactsMainTabActivity main = Robolectric.buildActivity(AddContactsMainTabActivity.class).setup().get();
		// The groups tab of a build without IP messaging, under the tab host. Not created: it would
		// start its first screen through a LocalActivityManager.
		AddGroupTabGroupActivity tab = Robolectric.buildActivity(AddGroupTabGroupActivity.class).get();
		// The tab activity is only built, never set up, and given the main activity as parent so
		// the chain of parents reaches the tab host.
		shadowOf(tab).setParent(main);
		AddGroupsActivity groups = startInTab(new Intent(main, AddGroupsActivity.class), tab);
		ListView groupList = (ListView) groups.findViewById(R.id.ListViewContactsGroupList);
		ListRows.assertShows(() -> groupList, R.id.textViewGroupName, "Family");

		// Opened for the Family group; Carol is already a member, so only Alice is offered.
		AddContactsToGroupActivity add = startInTab(new Intent(main, AddContactsToGroupActivity.class)
				.putExtra(ShowGroupContactsActivity.CONTACTS_GROUP_ID_KEY, family), tab);
		ListView contacts = (ListView) add.findViewById(R.id.ListViewContactList);
		ListRows.assertShows(() -> contacts, R.id.textViewContactName, "Alice Local");
		// Tapping Alice and then pressing back is what writes her membership, as the provider
		// check below shows.
		contacts.getChildAt(0).performClick();
		add.onBackPressed();
		// Carol's membership row was written first and comes back first.
		assertEquals(List.of("Carol Local", "Alice Local"), membersOf(family));
		ShowGroupContactsActivity members = startInTab(new Intent(main, ShowGroupContactsActivity.class)
				.putExtra(ShowGroupContactsActivity.CONTACTS_GROUP_ID_KEY, family)
				.putExtra(ShowGroupContactsActivity.CONTACTS_GROUP_NAME_KEY, "Family"), tab);
		ListView memberList = (ListView) members.findViewById(R.id.ListViewContactsGroupContactsList);
		ListRows.assertShows(() -> memberList, R.id.textViewContactName, "Carol Local", "Alice Local");

		// Item 1 of the long-press menu is the rename, as the title check below bears out; the
		// dialog's custom view is the EditText for the new name.
		longPressAndChoose(groupList, 1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Relatives");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog button before the provider is read back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Relatives"), groupTitles());

		// Item 0 is the delete; its confirmation dialog is accepted with the positive button.
		longPressAndChoose(groupList, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), groupTitles());
		// Deleting the group also leaves no membership rows for its id.
		assertEquals(List.of(), membersOf(family));
	}

	/**
	 * Always long-presses the first row, which is the only group in these tests; the menu item is
	 * picked by its position in the dialog.
	 */
	private static void longPressAndChoose(ListView groupList, int item) {
		shadowOf(groupList).populateItems();
		groupList.getChildAt(0).performLongClick();
		// Idles after the long press so the menu dialog exists before it is read, and again after
		// the click so the chosen action runs.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A group made in the phone's contacts app. */
	private static long addPhoneBookGroup(String title) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		// Marked visible, and the new group's id is parsed from the URI the insert returns.
		return ContentUris.parseId(TestSupport.context().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values));
	}

	private static List<String> groupTitles() {
		// A null selection reads every group's title.
		return column(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, null);
	}

	/** The names of the group's members, by the phone book's group memberships. */
	private static List<String> membersOf(long groupId) {
		// The group id is a long, so it is written into the selection directly; only rows of the
		// group-membership mimetype for that group match.
		return column(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DISPLAY_NAME,
				GroupMembership.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + "=" + groupId);
	}

	/**
	 * Reads one column of every matching row as strings, in cursor order, and closes the cursor
	 * before returning.
	 */
	private static List<String> column(Uri uri, String column, String selection) {
		List<String> values = new ArrayList<String>();
		Cursor c = TestSupport.context().getContentResolver().query(uri, new String[] { column }, selection, null, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	private static Intent contentOf(TabHost.TabSpec spec) {
		// The tab spec's content intent is only reachable through its shadow.
		ShadowTabHost.ShadowTabSpec shadow = Shadow.extract(spec);
		return shadow.getContentAsIntent();
	}

	/** The tab's activity, started with the tab host activity as its parent. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T startInTab(Intent intent, Activity parent) {
		try {
			// Works only for intents naming an explicit component, since the class is loaded from
			// the component's class name.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent);
			// The parent is set before setup, so the activity already has it when onCreate runs.
			shadowOf(controller.get()).setParent(parent);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			// A class name that does not load fails the test, not the helper's caller.
			throw new AssertionError(e);
		}
	}
}
