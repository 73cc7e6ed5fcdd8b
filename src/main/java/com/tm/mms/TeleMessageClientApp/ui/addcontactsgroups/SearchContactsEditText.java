/*
 * Text field that filters contacts as the user types: each text change runs a new contacts query
 * and swaps the resulting cursor into the AddContactsListAdapter given to init. Until init is
 * called, text changes do nothing, which also covers any onTextChanged call made while the view is
 * being constructed.
 */
package com.tm.mms.TeleMessageClientApp.ui.addcontactsgroups;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

public class SearchContactsEditText extends EditText {
    private AddContactsListAdapter _adapter;

    public SearchContactsEditText(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void init(AddContactsListAdapter adapter) {
        _adapter = adapter;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int after) {
        if (_adapter != null) {
            Cursor contactsCursor;
            // Non-empty text with IP messaging support uses CommonUtils.doContactQuery; any other
            // case uses the provider query below.
            if (!text.toString().isEmpty() && CommonUtils.getInstance(getContext()).getSupportIpMessaging()) {
                contactsCursor = CommonUtils.doContactQuery(getContext(), text);
            } else {
                String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
                // Keeps contacts that have a phone or are in a visible group and whose display
                // name contains the text anywhere. Empty text gives "%%", which matches every such
                // contact, sorted by name without case.
                final String selection = "(has_phone_number = '1' OR in_visible_group = '1') AND display_name LIKE ?";
                final String[] selectionArgs = new String[]{"%" + text + "%"};
                contactsCursor = SqliteWrapper.query(getContext(), getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, "display_name COLLATE NOCASE ASC");
            }
            // CursorAdapter.changeCursor closes the previous cursor, so each keystroke releases
            // the last result.
            _adapter.changeCursor(contactsCursor);
            _adapter.notifyDataSetChanged();
        }
    }
}
