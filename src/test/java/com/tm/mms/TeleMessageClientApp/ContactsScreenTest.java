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
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactsDetailListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import messagingserver.MessagingServer;

/** The contacts screen of the main menu and a contact's details. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, "+15550000100", "secret");
		DeviceContacts.install();
		DeviceContacts.addContact("Carol Local", "+15550000003", "+15550000013");
		DeviceContacts.addContact("Alice Local", "+15550000001");
		ContentValues company = new ContentValues();
		company.put("display_name", "Bob Company");
		company.put("mobile", "+15550000002");
		company.put("contact_type", 1);
		company.put("local_raw_id", 501);
		TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_CONTACTS_CONTENT_URI, company);
		ContentValues distribution = new ContentValues();
		distribution.put("distribution_name", "Sales Team");
		TestSupport.context().getContentResolver().insert(TMAppContentProvider.TM_DISTRIBUTION_DATA_PATH_CONTENT_URI, distribution);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsMergedContactsSearchesAndOpensDetails() {
		ContactsDetailListActivity activity = Robolectric.buildActivity(ContactsDetailListActivity.class).setup().get();
		assertShows(activity, "Alice Local", "Bob Company", "Carol Local");

		activity.findViewById(R.id.tab_company).performClick();
		assertShows(activity, "Bob Company");
		activity.findViewById(R.id.tab_personal).performClick();
		assertShows(activity, "Alice Local", "Carol Local", "Carol Local");
		activity.findViewById(R.id.tab_distribution).performClick();
		assertShows(activity, "Sales Team");

		activity.findViewById(R.id.tab_all).performClick();
		((EditText) activity.findViewById(R.id.contacts_search)).setText("car");
		assertShows(activity, "Carol Local");

		ListView list = list(activity);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		ContactDetailsActivity detailsScreen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		assertEquals("Carol Local", ((TextView) detailsScreen.findViewById(R.id.display_name)).getText().toString());
		ListView numbers = (ListView) detailsScreen.findViewById(R.id.phone_list);
		shadowOf(numbers).populateItems();
		assertEquals(Set.of("+15550000003", "+15550000013"), new HashSet<String>(texts(numbers, R.id.contact_phone)));
	}

	private static ListView list(ContactsDetailListActivity activity) {
		return ((ListFragment) activity.getFragmentManager().findFragmentById(R.id.realtabcontent)).getListView();
	}

	/** Waits for the list to show exactly these names, in this order. */
	private static void assertShows(ContactsDetailListActivity activity, String... expected) {
		try {
			TestSupport.waitFor(() -> List.of(expected).equals(names(activity)));
		} catch (AssertionError e) {
			assertEquals(List.of(expected), names(activity));
		}
	}

	private static List<String> names(ContactsDetailListActivity activity) {
		ListView list = list(activity);
		shadowOf(list).populateItems();
		return texts(list, R.id.contact_name);
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(id);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}
}
