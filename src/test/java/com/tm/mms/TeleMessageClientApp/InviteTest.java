/*
 * Runs two Robolectric checks of inviting contacts, each against a test messaging server signed in
 * as ME, with Carol and Dave added as device contacts. The first test opens the invite compose
 * screen and follows its add-contacts button to the picker. It then feeds a picker result back,
 * checks the recipients, and checks that sending leaves nothing on the server for Carol. The
 * second test opens Carol's details screen and checks the SMS intent its invite menu item offers
 * through a chooser. setUp and tearDown bracket every test, so each one starts with a fresh
 * server.
 */
package com.tm.mms.TeleMessageClientApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.ui.InviteComposeActivity;
import com.tm.mms.TeleMessageClientApp.ui.RecipientsEditor;
import com.tm.mms.TeleMessageClientApp.ui.contacts.AddContactsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactDetailsActivity;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import messagingserver.MessagingServer;

/** Inviting coworkers who don't use the app. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private static final String ME = "+15550000100";
	private static final String CAROL = "+15550000003";
	private static final String DAVE = "+15550000004";

	private MessagingServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		TestSupport.signIn(server, ME, "secret");
		// Called before any activity is built, so both screens in the tests are created with this
		// setting already in place.
		CommonUtils.getInstance(TestSupport.context()).setOnlyIpMessaing(null, true);
		// Installed before the two addContact calls, which write into it.
		DeviceContacts.install();
		DeviceContacts.addContact("Carol Local", CAROL);
		DeviceContacts.addContact("Dave Local", DAVE);
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.endProcess();
	}

	@Test
	public void theInviteScreenTakesTheChosenNumbersAndThisFlavourSendsNothing() {
		InviteComposeActivity invite = Robolectric.buildActivity(InviteComposeActivity.class,
				InviteComposeActivity.createIntent(TestSupport.context(), 0)).setup().get();
		invite.findViewById(R.id.add_contacts_button).performClick();
		Intent picker = shadowOf(invite).getNextStartedActivity();
		assertEquals(AddContactsActivity.class.getName(), picker.getComponent().getClassName());
		// The picker is told its mode through the "state" extra; -1 is only the fallback for a
		// missing extra, so an intent without it fails here rather than passing.
		assertEquals(5, picker.getIntExtra("state", -1));

		ArrayList<ContactData> chosen = new ArrayList<ContactData>();
		chosen.add(new ContactData("Carol Local", CAROL, 1, ContactData.DEVICE_ONLY));
		chosen.add(new ContactData("Dave Local", DAVE, 2, ContactData.DEVICE_ONLY));
		// Delivers the picker's reply to the invite screen as if the picker finished with
		// RESULT_OK and these two contacts under "selected_contacts"; Carol is first here, so she
		// is first in the numbers read back below.
		shadowOf(invite).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_contacts", chosen));
		assertEquals(List.of(CAROL, DAVE), ((RecipientsEditor) invite.findViewById(R.id.recipients_editor)).getNumbers());

		// FlavorConfig turns sending off: no compose box, and sending sends nothing and closes.
		assertEquals(View.GONE, invite.findViewById(R.id.bottom_panel).getVisibility());
		// After this call the screen must be finishing, and the server must hold nothing for
		// Carol.
		invite.sendMessage(true);
		assertTrue(invite.isFinishing());
		assertTrue(server.messagesFor(CAROL).isEmpty());
	}

	@Test
	public void aContactsDetailsHandTheInviteTextToTheMessagingApp() {
		// Opens the details screen straight from an intent carrying Carol's number, with
		// "isDbContact" set.
		Intent details = new Intent(TestSupport.context(), ContactDetailsActivity.class).putExtra("num", CAROL)
				.putExtra("isDbContact", true);
		ContactDetailsActivity carol = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		shadowOf(carol).clickMenuItem(R.id.invite);

		Intent chooser = shadowOf(carol).getNextStartedActivity();
		// The started activity is a chooser, so the SMS intent itself is read from EXTRA_INTENT,
		// where Intent.createChooser puts it.
		Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, invite.getAction());
		// The data URI alone carries the recipient, as an smsto: address.
		assertEquals("smsto:" + CAROL, invite.getDataString());
		// The invite text travels in the "sms_body" extra and must match the app's invite_message
		// string resource.
		assertEquals(carol.getString(R.string.invite_message), invite.getStringExtra("sms_body"));
	}
}
