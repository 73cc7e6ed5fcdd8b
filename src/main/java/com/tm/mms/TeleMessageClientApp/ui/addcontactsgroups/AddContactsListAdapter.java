/*
 * Binds each row of the contacts cursor to a contact_list_item view: it builds a ContactsListItem
 * from the row's id and name plus the phone and email pairs stored under that id, then shows the
 * name, first entry, type, photo and a checkbox. The checkbox state is restored from the
 * listener's isContactSelected. Taps on the box or on the row are reported back through
 * onContactSelected. The _changedAfterClick flag links a row tap to the checked-change callback,
 * so setChecked during binding does not report.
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
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.ui.PhoneNumberDetails;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class AddContactsListAdapter extends CursorAdapter {
	/**
	 * Set by a row tap and cleared once the checked-change listener reports; while false,
	 * setChecked calls are ignored.
	 */
	private boolean _changedAfterClick;
	private Context _context;
	/**
	 * Keyed by contact id string; the constructor replaces these with the caller's maps, so both
	 * share the same objects.
	 */
	private HashMap<String,ArrayList<Pair<String,Integer>>> _dataP = new HashMap<String,ArrayList<Pair<String,Integer>>>();
	private HashMap<String,ArrayList<Pair<String,Integer>>> _dataM = new HashMap<String,ArrayList<Pair<String,Integer>>>();
	
	private AddContactsListener _listenerActivity; 
		
	public AddContactsListAdapter(Context context, Cursor c, boolean autoRequery, AddContactsListener listener, 
			HashMap<String,ArrayList<Pair<String,Integer>>> dataP,HashMap<String,ArrayList<Pair<String,Integer>>> dataM) {
		super(context, c, autoRequery);
		_changedAfterClick = false;
		_listenerActivity = listener;		
		_context = context;
		_dataP = dataP;
		_dataM = dataM;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newView = inflater.inflate(R.layout.contact_list_item, parent, false);	
		
		return newView;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor contactsCursor) {

		// Calculate the right index column to use
		int columnIndex = contactsCursor.getColumnIndex(android.provider.ContactsContract.Data.CONTACT_ID);
		
		if (columnIndex == -1) {
			columnIndex = contactsCursor.getColumnIndex(android.provider.ContactsContract.Data._ID);
		}
		
		// get the contact id of the current contact in the list
		String id_s = contactsCursor.getString(columnIndex);
		
		// get the contact name of the current contact in the list
		columnIndex = contactsCursor.getColumnIndex(android.provider.ContactsContract.Data.DISPLAY_NAME);
		String name = contactsCursor.getString(columnIndex);
		
		// Add the phone numbers and e-mails that belong to the current contact

		ContactsListItem currentContact = new ContactsListItem(name, id_s);
	
		// Phones are added before emails, so entry 0 is the first phone number if the contact has
		// one, else its first email.
		if (_dataP.get(id_s)!= null)
			for (int i=0;i<_dataP.get(id_s).size();i++)
			{
				String phoneNumber = _dataP.get(id_s).get(i).first;
				int phoneNumberType = _dataP.get(id_s).get(i).second;
				currentContact.addPhoneNumber(phoneNumber,phoneNumberType);

			}
		
		if (_dataM.get(id_s)!= null)
			for (int i=0;i<_dataM.get(id_s).size();i++)
			{
				String phoneNumber = _dataM.get(id_s).get(i).first;
				int phoneNumberType = _dataM.get(id_s).get(i).second;
				currentContact.addPhoneNumber(phoneNumber,phoneNumberType);

			}

		setContactInView(currentContact, v);
		
		
	}
	
	private void setContactInView(final ContactsListItem contact, View v) {

		if (contact != null) {

			TextView textViewContactName = (TextView)v.findViewById(R.id.textViewContactName);
			if (textViewContactName != null)
				textViewContactName.setText(contact.getContactName());

			TextView textViewPhoneNumber = (TextView)v.findViewById(R.id.textViewPhoneNumber);
			if (textViewPhoneNumber != null) {

				if (contact.getPhones() != null && contact.getPhones().size() > 0)
					textViewPhoneNumber.setText(contact.getPhones().get(0).getContactPhoneNumber());
				else
					textViewPhoneNumber.setText("");
			}
			
			TextView textViewPhoneNumberType = (TextView)v.findViewById(R.id.textViewPhoneNumberType);
			if (textViewPhoneNumber != null) {

				if (contact.getPhones() != null && contact.getPhones().size() > 0)
					textViewPhoneNumberType.setText(contact.getPhones().get(0).getContactPhoneNumberType());
				else
					textViewPhoneNumberType.setText("");
			}
			
			final CheckBox isSelected = (CheckBox)v.findViewById(R.id.checkBoxSelectContact);
			if (isSelected != null) 
				isSelected.setChecked(_listenerActivity.isContactSelected(contact.getContactId()));
	
			// A direct tap on the box has already toggled it, so it reports at once without the
			// flag.
			isSelected.setOnClickListener(new View.OnClickListener() {
								
				@Override
				public void onClick(View paramView) {
					
					_listenerActivity.onContactSelected(isSelected, contact);
				}
			});
			
			// Reports only when a row tap set the flag, so the bind-time setChecked above does not
			// notify the listener.
			isSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if (_changedAfterClick) {
						
						_listenerActivity.onContactSelected(isSelected, contact);
						
						_changedAfterClick = false;
					}							
				}
			});

			
			
			QuickContactBadge avatar = (QuickContactBadge)v.findViewById(R.id.quickContactBadgeForContactList);

			avatar.setContentDescription(textViewContactName.getText());

			// The badge opens this contact; the photo is loaded synchronously on each bind.
			Uri contactUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
			avatar.assignContactUri(contactUri);
			BitmapDrawable bd = loadAvatarById(contact.getContactId());
			
			if (bd != null) {
				
				avatar.setImageDrawable(bd);						
			}
			else {

				avatar.setImageResource(R.drawable.ic_contact_picture);
			}

			// Setting the flag before toggling lets the checked-change listener report this change
			// once.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					_changedAfterClick = true;
					
					isSelected.setChecked(isSelected.isChecked() ? false : true);
					
				}
			});
		}
	}
	
	/**
	 * Clamps a long into int range, e.g. 3000000000L gives 2147483647.
	 */
	public static int safeLongToInt(long l) {
		return (int) Math.max(Math.min(Integer.MAX_VALUE, l), Integer.MIN_VALUE);
	}
	
	/**
	 * Returns null when the contact has no photo or decoding fails. Free heap below 1.5 times the
	 * file size sets inSampleSize to size / free + 2, truncated: size 3000 and free 1000 give 5.
	 * If the photo URI path is not a file, length is 0 and the sample size stays 1. The stream is
	 * closed in finally.
	 */
	private BitmapDrawable loadAvatarById(long contactId) {
		InputStream avatarDataStream = null;
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		avatarDataStream = ContactsContract.Contacts.openContactPhotoInputStream(_context.getContentResolver(),contactUri);
		if (avatarDataStream != null) {
			float freeMemory = (float)Runtime.getRuntime().freeMemory();
			Uri contactPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY); 
			File photo = new File(contactPhotoUri.getPath());
			long photoSizeBytes = photo.length();
			// Represents inSampleSize parameter of BitmapFactory.Options
			float scaleFactor = 1;
			// Calculate scale factor for inSampleSize param if don't have enough space
			if (freeMemory < ((float)photoSizeBytes * 1.5)) {
				scaleFactor = (float)photoSizeBytes / freeMemory + 2;
			}

			// Get bitmap from stream
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = (int) scaleFactor;
			options.inPurgeable = true;
			try {
				Bitmap avatarBitmap = BitmapFactory.decodeStream(avatarDataStream, null, options);
				BitmapDrawable avatarDrawable = new BitmapDrawable(_context.getResources(), avatarBitmap);
				avatarDataStream.close();
				return avatarBitmap != null ? avatarDrawable : null;
			} catch (IOException e) {
				Log.e("AddContactsListAdapter", "catch an IOException");
			} catch (java.lang.OutOfMemoryError e) {
				Log.e("AddContactsListAdapter", "catch an OutOfMemoryError: bitmap size exceeds VM budget");
			} finally {
				CommonUtils.closeQuietly(avatarDataStream);
			}
		}
		return null;
	}
}
