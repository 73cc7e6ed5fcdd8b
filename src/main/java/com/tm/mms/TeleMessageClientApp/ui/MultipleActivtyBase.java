package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactCapability;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.ui.contacts.ContactData;

import java.util.ArrayList;

/**
 * Base of the screens that make a list of recipients under a name: a new group or a new
 * broadcast. It shows the list's icon and name and a recipients field; members come from typing,
 * from the contact picker (request 18, extra "selected_contacts") or from the compose screen that
 * opened it (the same extra, with "draft" holding its unsent text). Subclasses say what the list
 * is and when it may be made.
 */
public abstract class MultipleActivtyBase extends ActivityBase implements IRecipientsEditor {

	protected static final int PICK_CONTACTS_REQUEST = 18;
	protected static final String SELECTED_CONTACTS = "selected_contacts";

	protected RecipientsEditor mRecipientsEditor;
	protected EditText listName;
	protected String _draftText;
	/**
	 * The recipients the compose screen handed over, null when it was not opened from there.
	 */
	protected ArrayList<ContactData> _contactsFromCompose;

	private final TextWatcher _changeWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateOkButtonState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_activity);

		listName = (EditText) findViewById(R.id.list_name);
		listName.setHint(getHintString());
		listName.addTextChangedListener(_changeWatcher);

		mRecipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
		mRecipientsEditor.setListner(this);
		mRecipientsEditor.setAdapter(new RecipientsAdapter(this,
				isNeedOnlyIpQuery() ? RecipientsAdapter.IP_ONLY : RecipientsAdapter.ALL_CONTACTS, showDistributionList()));
		mRecipientsEditor.addTextChangedListener(_changeWatcher);

		findViewById(R.id.add_contacts_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addContacts(v);
			}
		});

		initIcon(savedInstanceState);
	}

	@Override
	public void handleActionBar() throws Exception {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getStringTitle());
		}
		changeBackButtonColor(backButtonColor);
	}

	/**
	 * Sets up the list's icon, R.id.groupIcon of the layout.
	 */
	protected abstract void initIcon(Bundle savedInstanceState);

	/**
	 * Opens the contact picker for more members.
	 */
	public abstract void addContacts(View v);

	public abstract String getHintString();

	public abstract String getStringTitle();

	/**
	 * True when global groups are offered as recipients too.
	 */
	protected boolean showDistributionList() {
		return false;
	}

	/**
	 * Adds the contacts of the intent's "selected_contacts" as members. When the intent is the
	 * one that opened the screen, they are the ones the compose screen had.
	 */
	@SuppressWarnings("unchecked")
	protected void addContacts(Intent intent) {
		if (intent == null || !intent.hasExtra(SELECTED_CONTACTS)) {
			return;
		}
		ArrayList<ContactData> contacts = (ArrayList<ContactData>) intent.getSerializableExtra(SELECTED_CONTACTS);
		if (contacts == null) {
			return;
		}
		if (intent == getIntent()) {
			_contactsFromCompose = contacts;
		}
		mRecipientsEditor.addRecipients(contacts);
		updateOkButtonState();
	}

	public String getDraftText() {
		return _draftText;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_CONTACTS_REQUEST && resultCode == RESULT_OK) {
			addContacts(data);
		}
	}

	/**
	 * Called whenever the name or the members change. Here it shows how many members there are;
	 * subclasses also decide whether the list may be made.
	 */
	public void updateOkButtonState() {
		if (getSupportActionBar() == null) {
			return;
		}
		int count = mRecipientsEditor.getNumbers().size() + mRecipientsEditor.getGlobalGroupsIds().size();
		getSupportActionBar().setSubtitle(count > 0 ? getString(R.string.selected_add_contacts_button, count) : null);
	}

	@Override
	public void onNewContactCreated(Spannable text, int start, int end) {
		updateOkButtonState();
	}

	@Override
	public Spannable contactToToken(Contact c) {
		return null;
	}

	/**
	 * Asks the server whether the typed number uses the app, and checks the members again when
	 * the answer comes.
	 */
	@Override
	public void onNewDiscoveryRequest(CharSequence phone) {
		ContactCapability.sendDiscoveryRequestIfNeeded(this, phone.toString(), new ContactCapability.IContactCapabilityResult() {
			@Override
			public void onContactCapabilityResult(ContactCapability capability, boolean failedToUpdate) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOkButtonState();
					}
				});
			}
		});
	}
}
