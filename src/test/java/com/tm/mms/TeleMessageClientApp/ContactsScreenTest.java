/*
 * Drives the main menu's contacts screen over device contacts, a company contact and a
 * distribution list inserted through the app's provider. The tests switch between the all,
 * company, personal and distribution tabs and type into the search field. They also open a
 * contact's details from a row. The details screen is built from the intent the list started and
 * must show exactly that contact's numbers, with no numbers from another contact of the same name.
 * Rows are found and clicked through ListRows by their contact_name text.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsDetailListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import messagingserver.MessagingServer;

/** The contacts screen of the main menu and a contact's details. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	/**
	 * A new server per test, stopped in tearDown.
	 */
	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "+15550000100", "secret");
		// The mode this build's first screen switches to (ActivityHelper.changeDefaultMessagingApp).
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		DeviceContacts.install();
		// Carol is the only contact marked as an app user and has two numbers, which the personal
		// tab and the details screen both depend on.
		DeviceContacts.markUsesApp(DeviceContacts.addContact("Carol Local", "+15550000003", "+15550000013"));
		DeviceContacts.addContact("Alice Local", "+15550000001");
		DeviceContacts.addCompanyContact("Bob Company", "+15550000002", 501);
		// A distribution list row with only a name; it is what the distribution tab shows.
		ContentValues distribution = new ContentValues();
		distribution.put("distribution_name", "Sales Team");
		TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, distribution);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void listsMergedContactsSearchesAndOpensDetails() {
		ContactsDetailListActivity activity = Robolectric.buildActivity(ContactsDetailListActivity.class).setup().get();
		// Those who use the app first, each part by name.
		assertShows(activity, "Bob Company", "Carol Local", "Alice Local");

		activity.findViewById(R.id.tab_company).performClick();
		// The company tab holds only the contact added with a server id.
		assertShows(activity, "Bob Company");
		activity.findViewById(R.id.tab_personal).performClick();
		// Carol appears twice on this tab, matching her two numbers, while the all tab lists her
		// once.
		assertShows(activity, "Alice Local", "Carol Local", "Carol Local");
		activity.findViewById(R.id.tab_distribution).performClick();
		assertShows(activity, "Sales Team");

		// The search runs on the all tab, so "car" leaves the single merged Carol row and matches
		// her name regardless of letter case.
		activity.findViewById(R.id.tab_all).performClick();
		((EditText) activity.findViewById(R.id.contacts_search)).setText("car");
		assertShows(activity, "Carol Local");

		ListRows.click(list(activity), R.id.contact_name, "Carol Local");
		// The list row only starts an intent; the details screen is built from that intent just as
		// the system would launch it.
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		ContactDetailsActivity detailsScreen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		assertEquals("Carol Local", ((TextView) detailsScreen.findViewById(R.id.display_name)).getText().toString());
		ListView numbers = (ListView) detailsScreen.findViewById(R.id.phone_list);
		// The numbers are compared as a set, because only which numbers are shown is asserted, not
		// their order.
		assertEquals(Set.of("+15550000003", "+15550000013"), new HashSet<String>(ListRows.texts(numbers, R.id.contact_phone)));
	}

	@Test
	public void detailsListOnlyTheContactsOwnNumbersBesideANamesake() {
		// A second contact with the same name and a different number, not marked as an app user.
		DeviceContacts.addContact("Carol Local", "+15550000033");
		ContactsDetailListActivity activity = Robolectric.buildActivity(ContactsDetailListActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.contacts_search)).setText("carol");
		// Both namesakes match "carol" and are listed as separate rows.
		assertShows(activity, "Carol Local", "Carol Local");

		ListRows.click(list(activity), R.id.contact_name, "Carol Local");
		Intent details = shadowOf(activity).getNextStartedActivity();
		ContactDetailsActivity detailsScreen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		ListView numbers = (ListView) detailsScreen.findViewById(R.id.phone_list);
		// The details hold only the first Carol's two numbers; the namesake's +15550000033 must
		// not be merged in by name.
		assertEquals(Set.of("+15550000003", "+15550000013"), new HashSet<String>(ListRows.texts(numbers, R.id.contact_phone)));
	}

	/**
	 * The rows live in the ListFragment placed in the realtabcontent container.
	 */
	private static ListView list(ContactsDetailListActivity activity) {
		return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
	}

	private static void assertShows(ContactsDetailListActivity activity, String... expected) {
		// Delegates to ListRows with a supplier, so every call reads the list as currently shown.
		ListRows.assertShows(() -> list(activity), R.id.contact_name, expected);
	}
}
