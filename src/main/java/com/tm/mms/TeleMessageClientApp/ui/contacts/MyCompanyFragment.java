/*
 * Shows the company directory: getFirstQuery supplies the company cursor loader, and
 * MyCompanyContactsAdapter turns each row into a CursorParms keyed by local_raw_id. Both the
 * fragment and its adapter use the email in place of an empty mobile number, so email-only
 * contacts still have an address.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.tm.mms.TeleMessageClientApp.data.Contact;

public class MyCompanyFragment extends ContactsFragmentBase {

    // Log TAG item
    private static final String TAG = "MyCompanyFragment";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; MyCompanyNameFragment replaces it again after calling this
        // method.
        mAdapter = new MyCompanyContactsAdapter(getActivity());
    }

    @Override
    protected CursorLoader getFirstQuery() {
        return getMyCompanyCursorLoader();
    }

    @Override
    public String getMobileString(Cursor cursor) {
        // Fall back to the email when there is no mobile number.
        String ret = cursor.getString(cursor.getColumnIndex("mobile"));
        if (TextUtils.isEmpty(ret)) {
            ret = cursor.getString(cursor.getColumnIndex("email"));
        }
        return ret;
    }

    @Override
    protected long getRawId(Cursor cursor) {
        int index = cursor.getColumnIndex("local_raw_id");
        return cursor.getLong(index);
    }

    public class MyCompanyContactsAdapter extends ContactsAdapter {
        public MyCompanyContactsAdapter(Context context) {
            super(context);
        }

        @Override
        public CursorParms fillCursorParms(Cursor cursor) {
            // Reads the display_name, mobile, email and contact_has_application columns; photoUri
            // is always null for these rows.
            CursorParms cp = new CursorParms();
            cp.id = cursor.getLong(cursor.getColumnIndex("local_raw_id"));
            cp.photoUri = null;
            cp.name = cursor.getString(cursor.getColumnIndex("display_name"));
            cp.number = cursor.getString(cursor.getColumnIndex("mobile"));
            cp.mail = cursor.getString(cursor.getColumnIndex("email"));
            cp.hasTmApp = cursor.getInt(cursor.getColumnIndex("contact_has_application"));
            if (TextUtils.isEmpty(cp.number)) {
                cp.number = cp.mail;
            }
            return cp;
        }

        @Override
        public Contact getContact(String num) {
            return Contact.getContactWithAvatarControl(num, true);
        }

        @Override
        public boolean showTmIcon(CursorParms cp) {
            // Only a column value of exactly 1 shows the icon; 0 or any other value hides it.
            return cp.hasTmApp == 1;
        }
    }
}
