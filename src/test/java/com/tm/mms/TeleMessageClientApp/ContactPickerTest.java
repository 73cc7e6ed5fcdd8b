/*
 * Exercises the contact picker (AddContactsActivity) in IP-only mode with two device contacts
 * marked as app users and two company contacts with server ids. Each test builds the picker from
 * an intent whose "state" extra selects the calling screen. Rows are then checked and clicked by
 * their contact_name text, and the accept menu item is used. Adding to an existing broadcast must
 * hide the numbers already in it and return the chosen contacts in the result intent. A new
 * broadcast must refuse a single contact with a toast and keep the picker open.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListView;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

/** The contact picker that the compose, group, broadcast and invite screens open. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

	/**
	 * A new server per test, stopped in tearDown before the process ends.
	 */
	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "+15550000100", "secret");
		// The mode this build's first screen switches to (ActivityHelper.changeDefaultMessagingApp).
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		DeviceContacts.install();
		// In this build's IP-only mode the picker offers the device's contacts who use the app.
		DeviceContacts.markUsesApp(DeviceContacts.addContact("Alice Local", "+15550000001"));
		DeviceContacts.markUsesApp(DeviceContacts.addContact("Dave Local", "+15550000004"));
		// The two company contacts carry server ids 501 and 502 and are listed even though
		// markUsesApp is never called on them.
		DeviceContacts.addCompanyContact("Bob Company", "+15550000002", 501);
		DeviceContacts.addCompanyContact("Erin Company", "+15550000005", 502);
		// What the company contacts' sync records beside them.
		PrefManager.setIntPref(TestSupport.context(), R.string.server_contact_num, 2);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void returnsTheTwoChosenContactsAndHidesExcludedNumbers() {
		// Adding members to a broadcast list: its members are not offered again.
		Intent intent = new Intent(TestSupport.context(), AddContactsActivity.class).putExtra("state", 4)
				.putExtra("numbersToExclude", new String[] { "+15550000004", "+15550000005" });
		// With the last two numbers excluded, only two of the four contacts remain to be offered.
		AddContactsActivity activity = Robolectric.buildActivity(AddContactsActivity.class, intent).setup().get();
		// The list is given as a supplier, so each check reads the fragment's ListView at that
		// moment rather than a stale reference.
		ListRows.assertShows(() -> list(activity), R.id.contact_name, "Alice Local", "Bob Company");

		ListRows.click(list(activity), R.id.contact_name, "Alice Local");
		ListRows.click(list(activity), R.id.contact_name, "Bob Company");
		// Accepting after two picks meets the two-contact minimum checked in the next test.
		shadowOf(activity).clickMenuItem(R.id.contactlist_accept);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		@SuppressWarnings("unchecked")
		List<ContactData> chosen = (ArrayList<ContactData>) shadowOf(activity).getResultIntent()
				.getSerializableExtra("selected_contacts");
		List<String> picked = new ArrayList<String>();
		for (ContactData contact : chosen) {
			// Each entry is formatted as "name number" so that name and number are compared
			// together.
			picked.add(contact.getName() + " " + contact.getNumber());
		}
		// The expected order is the same as both the list order and the click order.
		assertEquals(List.of("Alice Local +15550000001", "Bob Company +15550000002"), picked);
	}

	@Test
	public void aNewBroadcastNeedsTwoContacts() {
		Intent intent = new Intent(TestSupport.context(), AddContactsActivity.class).putExtra("state", 1);
		AddContactsActivity activity = Robolectric.buildActivity(AddContactsActivity.class, intent).setup().get();
		// Without an exclusion list all four contacts are offered, in name order.
		ListRows.assertShows(() -> list(activity), R.id.contact_name, "Alice Local", "Bob Company", "Dave Local",
				"Erin Company");

		ListRows.click(list(activity), R.id.contact_name, "Alice Local");
		// Only one contact is chosen, one short of what a new broadcast needs.
		shadowOf(activity).clickMenuItem(R.id.contactlist_accept);

		assertEquals(activity.getString(R.string.broadcast_need_at_least_two_contacts), ShadowToast.getTextOfLatestToast());
		// The picker stays open, so the user can add a second contact instead of losing the
		// selection.
		assertFalse(activity.isFinishing());
	}

	/**
	 * The rows live in the ListFragment placed in the realtabcontent container, not directly in
	 * the activity's layout.
	 */
	private static ListView list(AddContactsActivity activity) {
		return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
	}
}
