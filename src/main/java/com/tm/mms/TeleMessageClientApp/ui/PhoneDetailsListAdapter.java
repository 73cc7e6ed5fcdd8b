package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

/**
 * The numbers of one contact, each a check box that chooses or drops the number itself. The
 * dialogs that show it pass no click listener: the choice is kept in each PhoneNumberDetails and
 * read when the dialog closes.
 */
public class PhoneDetailsListAdapter extends ArrayAdapter<PhoneNumberDetails> {

	public PhoneDetailsListAdapter(Context context, int resource, List<PhoneNumberDetails> phones) {
		super(context, resource, phones);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckBox row = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(getContext());
		final PhoneNumberDetails phone = getItem(position);

		// The listener is removed first, so showing a recycled row does not change the phone
		// it showed before.
		row.setOnCheckedChangeListener(null);
		String type = phone.getContactPhoneNumberType();
		row.setText(TextUtils.isEmpty(type) ? phone.getContactPhoneNumber()
				: type + ": " + phone.getContactPhoneNumber());
		row.setChecked(phone.getIsSelected());
		row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				phone.setIsSelected(isChecked);
			}
		});
		return row;
	}
}
