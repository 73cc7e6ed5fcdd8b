/*
 * Lists distribution lists and lets the user toggle each one as a group recipient. Rows come from
 * the distribution list loader, and the adapter takes _id as the id and distribution_name as the
 * name, with no number or email. A click asks mOnContactSelectedListener whether the list is
 * already selected, then adds or removes it. It also updates the row's check mark, name colour and
 * _numberOfSelectedContacts, and then has the activity recompute its menu.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;

public class MyDistibutionListFragment extends ContactsFragmentBase {

    // Log TAG item
    private static final String TAG = "MyDistibutionListFragment";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyDistributionContactsAdapter(getActivity());
    }

    @Override
    protected CursorLoader getFirstQuery() {
        return getMyDistributionListCursorLoader();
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
        // Reads local_raw_id, while the adapter and onItemClick identify a row by _id.
        int index = cursor.getColumnIndex("local_raw_id");
        return cursor.getLong(index);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The adapter's cursor is moved to the clicked row before its columns are read.
        cursor.moveToPosition(position);
        long distributionId = cursor.getLong(cursor.getColumnIndex("_id"));
        String distributionName = cursor.getString(cursor.getColumnIndex("distribution_name"));
        // A distribution list has no number, so an empty string is passed and the list is
        // identified by its id and name.
        String number = "";
        // Multiple-choice mode is set on every click, so several lists can stay checked at the
        // same time.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // If the list is not yet selected, it is added and its row is marked; otherwise it is
        // removed and its row is unmarked. The counter goes up or down by one with each toggle.
        if (!mOnContactSelectedListener.isSelected(number, distributionName, distributionId, false)) {
            mOnContactSelectedListener.onGlobalGroupSelected(distributionId, distributionName);
            getListView().setItemChecked(position, true);
            ImageView sel = (ImageView) v.findViewById(R.id.selected_contact);
            TextView cname = (TextView) v.findViewById(R.id.contact_name);
            cname.setTextColor(getResources().getColor(R.color.tm_contact));
            sel.setVisibility(View.VISIBLE);
            _numberOfSelectedContacts++;
        } else {
            mOnContactSelectedListener.onGlobalGroupRemoved(distributionId, distributionName);
            getListView().setItemChecked(position, false);
            ImageView sel = (ImageView) v.findViewById(R.id.selected_contact);
            TextView cname = (TextView) v.findViewById(R.id.contact_name);
            cname.setTextColor(getResources().getColor(R.color.no_tm_contact));
            sel.setVisibility(View.GONE);
            _numberOfSelectedContacts--;
        }
        // Has the activity recompute its options menu after the selection count changes.
        getActivity().invalidateOptionsMenu();
    }


    public class MyDistributionContactsAdapter extends ContactsAdapter {
        public MyDistributionContactsAdapter(Context context) {
            super(context);
        }

        @Override
        public CursorParms fillCursorParms(Cursor cursor) {
            CursorParms cp = new CursorParms();
            // Only the id and name are filled, so number, mail and hasTmApp keep their default
            // values.
            cp.id = cursor.getLong(cursor.getColumnIndex("_id"));
            cp.photoUri = null;
            cp.name = cursor.getString(cursor.getColumnIndex("distribution_name"));
            return cp;
        }

        @Override
        protected String getNameFromDatabase(Cursor cursor) {
            return cursor.getString(cursor.getColumnIndex("distribution_name"));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binds with false, where MyCompanyNameContactsAdapter passes true.
            initializeView(context, cursor, view, false);
        }

        @Override
        public Contact getContact(String num) {
            return Contact.getContactWithAvatarControl(num, true);
        }

        @Override
        public boolean showTmIcon(CursorParms cp) {
            // The icon shows for any positive _id; an id of zero or below hides it.
            return cp.id > 0;
        }
    }
}
