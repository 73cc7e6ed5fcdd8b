/*
 * Fills rows of a recent-conversations list for contact picking, where each cursor row carries
 * "recipient_ids" and "_id". For each row, bindView resolves the first recipient, builds a
 * ContactsListItem with its group ids and phone numbers from the contacts provider, and passes it
 * to setContactInView to fill the row's text, checkbox and avatar. The hosting AddContactsActivity
 * owns selection state: it answers isContactSelected and receives onContactSelected. Row clicks
 * and checkbox changes share the _changedAfterClick flag, so that each user action reaches the
 * activity once.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.ContactList;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.pref.PrefManager;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AddRecentsListAdapter
        extends CursorAdapter {
	/**
	 * Used by loadAvatarById for the content resolver and resources.
	 */
	private Context _context;
	/**
	 * Shared by every row: set by a row click just before it toggles the checkbox, and cleared
	 * when onCheckedChanged forwards that change. Because it is false during binding, setChecked
	 * calls in setContactInView do not fire a recycled view's old listener for a previous contact.
	 */
	private boolean _changedAfterClick = false;
	private AddContactsActivity _listenerActivity;


	public AddRecentsListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		// The cast means the context must be an AddContactsActivity, or construction throws
		// ClassCastException.
		_listenerActivity = (AddContactsActivity) context;
		_context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int layout = R.layout.contact_list_item;
		// Every row uses contact_list_item; attachToRoot is false because the list attaches the
		// view itself.
		return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, parent, false);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor contactsCursor) {
		String ids = contactsCursor.getString(contactsCursor.getColumnIndex("recipient_ids"));
		// Rows with a null or empty recipient_ids are skipped entirely.
		if (!TextUtils.isEmpty(ids)) {
			ContactList cl = ContactList.getByIds(ids, true, CommonUtils.isOffsetID(contactsCursor.getLong(contactsCursor.getColumnIndex("_id"))));
			// Only the first recipient of the conversation is shown.
			Contact c = cl.get(0);
			String id = "" + c.getParticipantPersonId();
			String name = c.getName();
			// Keeps the original person id for the provider queries below, even after id is
			// replaced.
			String lookupId = id;
			// A person id of 0 is handled as a recipient with no address-book entry: its id
			// becomes the hash of its number, so different numbers get different selection ids.
			// Its name is replaced by the pref_edit_short_code_key preference, defaulting to the
			// name itself, when it matches an entry of ShortCodesList.
			if(id.equals("0")) {
				id = "" + c.getNumber().hashCode();
				String[] shortCodes = context.getResources().getStringArray(R.array.ShortCodesList);
				for (int i = 0; i < shortCodes.length; i++) {
					if(name.equals(shortCodes[i])) {
						String shortCode = name;
						name = PrefManager.getStringPref(context, R.string.pref_edit_short_code_key, shortCode);
					}
				}
			}

			// The id string always parses as a long here, whether it is a person id or a hash.
			ContactsListItem currentContact = new ContactsListItem(name, id);

			/// Get all group Id
			String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '"
					+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			// Selects group-membership data rows of the contact; their DATA1 column holds the
			// group id.
			Cursor groupIdCursor = SqliteWrapper.query(context, context.getContentResolver(),
					ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1},
					where, new String[]{lookupId}, null);

			// A null cursor is treated as having no groups.
			while (groupIdCursor != null && groupIdCursor.moveToNext()) {
				currentContact.addToGroupId(groupIdCursor.getInt(groupIdCursor.getColumnIndex(ContactsContract.Data.DATA1)));
			}

			if (groupIdCursor != null) {
				groupIdCursor.close();
			}

			/// Get all phone numbers.
			Cursor phoneCur = SqliteWrapper.query(context, context.getContentResolver(),
					CommonDataKinds.Phone.CONTENT_URI, null,
					CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(lookupId)}, null);
			// With no phone rows for the id, such as a recipient not in the address book, the
			// recipient's own number is listed as mobile.
			if (phoneCur != null && phoneCur.getCount() != 0) {
				// Phones are added in the provider's order; the first one becomes the number shown
				// in the row.
				while (phoneCur != null && phoneCur.moveToNext()) {
					String phoneNumber = phoneCur.getString(phoneCur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
					int phoneNumberType = phoneCur.getInt(phoneCur.getColumnIndex(CommonDataKinds.Phone.TYPE));
					currentContact.addPhoneNumber(phoneNumber, phoneNumberType);
				}
			} else {
				currentContact.addPhoneNumber(c.getNumber(), CommonDataKinds.Phone.TYPE_MOBILE);
			}

			if (phoneCur != null) {
				phoneCur.close();
			}

			setContactInView(currentContact, convertView);
			// When id was replaced by a hash, the badge set by setContactInView is reset to no
			// contact and the default picture.
			if (!lookupId.equals(id)) {
				QuickContactBadge avatar = (QuickContactBadge) convertView.findViewById(R.id.quickContactBadgeForContactList);
				avatar.assignContactUri(null);
				avatar.setImageResource(R.drawable.ic_contact_picture);
			}
		}
	}

	/**
	 * Shows the name and the first phone with its type label, sets the checkbox from the
	 * activity's selection, installs the listeners and loads the avatar.
	 */
	private void setContactInView(final ContactsListItem contact, View convertView) {
		if (contact != null) {
			final TextView name = (TextView) convertView.findViewById(R.id.textViewContactName);
			if (name != null) {
				name.setText(contact.getContactName());
			}

			final TextView phoneNumber = (TextView) convertView.findViewById(R.id.textViewPhoneNumber);
			if (phoneNumber != null) {
				if (contact.getPhones() != null && contact.getPhones().size() > 0) {
					phoneNumber.setText(contact.getPhones().get(0).getContactPhoneNumber());
				} else {
					phoneNumber.setText("");
				}
			}

			final TextView phoneNumberType = (TextView) convertView.findViewById(R.id.textViewPhoneNumberType);
			if (phoneNumber != null) {
				if (contact.getPhones() != null && contact.getPhones().size() > 0) {
					phoneNumberType.setText(contact.getPhones().get(0).getContactPhoneNumberType());
				} else {
					phoneNumberType.setText("");
				}
			}

			final CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.checkBoxSelectContact);
			if (isSelected != null) {
				// Selection is looked up by the numeric contact id, which may be a number hash.
				if (_listenerActivity.isContactSelected(contact.getContactId())) {
					isSelected.setChecked(true);
				} else {
					isSelected.setChecked(false);
				}
			}

			// A direct checkbox tap calls the activity here; the onCheckedChanged it also causes
			// is ignored because the flag is false.
			isSelected.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_listenerActivity.onContactSelected(isSelected, contact);
				}
			});

			isSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Forwards only a change that a row click started, then clears the flag so
					// that later programmatic changes are ignored.
					if (_changedAfterClick) {
						_listenerActivity.onContactSelected(isSelected, contact);
						_changedAfterClick = false;
					}
				}
			});

			QuickContactBadge avatar = (QuickContactBadge) convertView.findViewById(R.id.quickContactBadgeForContactList);
			Log.d("THISONE name", contact.getContactName());
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getContactId());
			Log.d("THISONE", contactUri.toString());
			avatar.assignContactUri(contactUri);
			Log.d("THISONE", Long.toString(contact.getContactId()));
			// Negative ids, such as a negative number hash, skip the photo lookup and get the
			// default picture.
			if (contact.getContactId() >= 0) {
				BitmapDrawable bd = loadAvatarById(contact.getContactId());
				if (bd != null) {
					avatar.setImageDrawable(bd);
				} else {
					avatar.setImageResource(R.drawable.ic_contact_picture);
					Log.d("THISONE", "NO LOAD");
				}
			} else {
				Log.d("THISONE", "NO LOAD2");
				avatar.setImageResource(R.drawable.ic_contact_picture);
			}

			convertView.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Must be set before setChecked, because CompoundButton calls onCheckedChanged
					// synchronously when the state changes.
					_changedAfterClick = true;

					/// Click on contact must be like clicking the Checkbox - So the change on objectSelected will be triggered and the
					/// contact will be added.
					isSelected.setChecked(!isSelected.isChecked());
				}
			});
		}
	}


	/**
	 * Clamps to the int range: 3000000000L gives 2147483647, and -5000000000L gives
	 * Integer.MIN_VALUE.
	 */
	public static int safeLongToInt(long l) {
		return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
	}

	/**
	 * Opens the contact's photo stream and decodes it with a sample size chosen from free heap.
	 * Returns null when there is no photo, when decoding yields nothing, or on an IOException or
	 * OutOfMemoryError.
	 */
	private BitmapDrawable loadAvatarById(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		InputStream avatarDataStream = Contacts.openContactPhotoInputStream(_context.getContentResolver(), contactUri);

		if (avatarDataStream != null) {
			// Runtime.freeMemory reports bytes; it is compared below against the length of the
			// photo's path.
			float availableHeapKb = Runtime.getRuntime().freeMemory();
			Uri uri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
			File file = new File(uri.getPath());
			long imageSizeKb = file.length();

			float sampleSize = 1;
			// When free heap is under 1.5 times the image size, it subsamples. With a size of 3000
			// and free heap of 1000, this gives 3000 / 1000 + 2 = 5, so inSampleSize is 5.
			if (availableHeapKb < (float) imageSizeKb * 1.5f) {
				sampleSize = imageSizeKb / availableHeapKb + 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = (int) sampleSize;
			options.inPurgeable = true;
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(avatarDataStream, null, options);
				avatarDataStream.close();
				if (bitmap == null) {
					return null;
				}
				BitmapDrawable bitmapDrawable = new BitmapDrawable(_context.getResources(), bitmap);
				return bitmapDrawable;
			} catch (IOException e) {
				Log.e("AddContactsListAdapter", "catch an IOException");
				return null;
			} catch (OutOfMemoryError e) {
				Log.e("AddContactsListAdapter", "catch an OutOfMemoryError: bitmap size exceeds VM budget");
				// The success path closes the stream itself; this path closes it quietly.
				CommonUtils.closeQuietly(avatarDataStream);
				return null;
			}
		}
		return null;
	}
}
