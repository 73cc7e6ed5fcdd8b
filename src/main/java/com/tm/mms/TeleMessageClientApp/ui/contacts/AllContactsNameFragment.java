/*
 * Narrows the contact list to one entry per name. It swaps in an adapter that hides the number
 * line, queries the merged-contacts URI without the phone exclusion list or a sort order, and uses
 * the unique company loader as its second query. Local rows are identified by raw contact id
 * instead of number, so getRawId, fillCursorParms and showTmIcon read "name_raw_contact_id" for
 * them, while server rows keep "_id". Load handling follows the parent but also resets the list
 * selection after every delivered cursor.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.TMAppContentProvider;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;

public class AllContactsNameFragment extends AllContactsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the adapter that super.onCreate has just built, so the order of these two
        // calls matters.
        mAdapter = new MyContactsNameAdapter(getActivity());

    }

    @Override
    protected CursorLoader getFirstQuery() {
        String mSearchTerm = mOnContactSelectedListener.getSearchString();
        String companyExculdeIds = "";
        if (mOnContactSelectedListener.getCompanyExculdeIds() != null) {
            companyExculdeIds = mOnContactSelectedListener.getCompanyExculdeIds();
        }
        Uri contentUri = TMAppContentProvider.TM_MERGE_CONTACTS_CONTENT_URI;
        // Only state and company exclusions are passed as arguments, and a null sort order leaves
        // the ordering to the provider.
        return new CursorLoader(getActivity(), contentUri, null, mSearchTerm, new String[]{String.valueOf(_state), companyExculdeIds}, null);
    }

    @Override
    public String getMobileString(Cursor cursor) {
        // Local rows yield "" because this view shows them without a number. Server rows return
        // mobile without the email fallback that the parent uses.
        boolean isLocal = cursor.getColumnIndex("mobile") == -1;
        String ret = "";
        if (isLocal) {
            ret = "";
        } else {
            ret = cursor.getString(cursor.getColumnIndex("mobile"));
        }
        return ret;
    }

    @Override
    protected long getRawId(Cursor data) {
        boolean isLocal = data.getColumnIndex("mobile") == -1;
        // Local rows are keyed by their raw contact id, server rows by "_id".
        return data.getLong(data.getColumnIndex(isLocal ? "name_raw_contact_id" : "_id"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Unlike the parent, the cursor is stored for any loader id, and resetListSelection runs
        // after every load, including loads that are not loader 11.
        this.data1 = data;
        if (loader.getId() == 11) {
            swapCursor(data);
            saveSearch();
            View v = getView().findViewById(R.id.no_contacts);
            if (data != null && data.getCount() > 0) {
                v.setVisibility(View.GONE);
                mShowNoContacts = false;
            } else {
                v.setVisibility(View.VISIBLE);
                mShowNoContacts = true;
            }
            hideProgressBar();
            _loadFinished = true;
            handleFinishLoad();
        }
        resetListSelection();
    }

    @Override
    public boolean shouldShowSelectedIcon() {
        // Always false, whatever setShouldBeSelected stored.
        return false;
    }

    @Override
    protected CursorLoader getSecondQuery() {
        return getMyCompanyUniqueCursorLoader();
    }

    public class MyContactsNameAdapter extends AllContactsFragment.MyContactsAdapter {
        public MyContactsNameAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean needInviteSort() {
            return true;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The number view is hidden in both bindView and newView, so new and rebound rows look
            // the same.
            initializeView(context, cursor, view, true);
            view.findViewById(R.id.contact_number).setVisibility(View.GONE);
        }

        @Override
        public CursorParms fillCursorParms(Cursor cursor) {
            // Local rows get their id from "name_raw_contact_id" and an empty number and email, so
            // after the fallback below their number stays "".
            MyCursorParms cp = new MyCursorParms();
            cp.photoUri = null;
            cp.isLoacl = cursor.getColumnIndex("mobile") == -1;
            if (!cp.isLoacl) {
                cp.id = cursor.getLong(cursor.getColumnIndex("_id"));
                cp.name = cursor.getString(cursor.getColumnIndex("display_name"));
                cp.number = cursor.getString(cursor.getColumnIndex("mobile"));
                cp.mail = cursor.getString(cursor.getColumnIndex("email"));
                cp.photoUri = null;
                cp.hasTmApp = cursor.getInt(cursor.getColumnIndex("contact_has_application"));

            } else {
                cp.id = cursor.getLong(cursor.getColumnIndex("name_raw_contact_id"));
                cp.name = cursor.getString(cursor.getColumnIndex("display_name"));
                cp.number = "";
                cp.mail = "";
                cp.photoUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
            }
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
        public boolean showTmIcon(CursorParms cp_) {
            // There is no dialer check here. The icon shows for a server row with hasTmApp == 1 or
            // for a local row whose raw id TmContacts contains; a local row with id 42 shows it
            // only if isRawIdContains(42) is true.
            MyCursorParms mc = (MyCursorParms) cp_;

            boolean hasTm = ((!mc.isLoacl) && (mc.hasTmApp == 1) || mc.isLoacl && TmContacts.getInstance(AllContactsNameFragment.this.getActivity()).isRawIdContains(mc.id));
            return hasTm;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View view = super.newView(context, cursor, viewGroup);
            view.findViewById(R.id.contact_number).setVisibility(View.GONE);
            return view;
        }

        /**
         * Separate from the parent adapter's MyCursorParms. This adapter's fillCursorParms and
         * showTmIcon both use this class, so the cast above holds for rows it fills.
         */
        public class MyCursorParms extends ContactsFragmentBase.ContactsAdapter.CursorParms {
            public Boolean isLoacl;
        }
    }
}
