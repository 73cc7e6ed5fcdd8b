/*
 * Lists merged server and device contacts for one fragment. getFirstQuery builds a loader over the
 * merged contacts URI from the host listener's search string, state and exclusion ids, and
 * onLoadFinished feeds the result for loader 11 into the adapter and toggles the empty view. Rows
 * are told apart by their shape: a row without a "mobile" column is treated as a local device
 * contact, and getMobileString, fillCursorParms and showTmIcon each branch on that. When the
 * fragment returns, handleReuseCursor decides whether the cached cursor still matches the host's
 * search or the query must run again.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.ui.TmContacts;
import com.tm.mms.TeleMessageClientApp.utils.WebRtcHelper;

import org.apache.commons.lang.StringUtils;

public class AllContactsFragment extends ContactsFragmentBase {

    protected static final String TAG = "AllContactsFragment";
    /**
     * Last cursor delivered for loader 11; subclasses can also read it.
     */
    protected Cursor data1;
    /**
     * Set after a load has finished so that onResume hides the progress bar again.
     */
    protected boolean _loadFinished = false;
    /**
     * Returned by shouldShowSelectedIcon; it stays true until setShouldBeSelected changes it.
     */
    protected boolean shouldBeSelected = true;

    @Override
    public String getMobileString(Cursor cursor) {
        boolean isLocal = cursor.getColumnIndex("mobile") == -1;
        String ret = "";
        if (isLocal) {
            ret = cursor.getString(cursor.getColumnIndex("data1"));
        } else {
            ret = cursor.getString(cursor.getColumnIndex("mobile"));
            if (TextUtils.isEmpty(ret)) {
                ret = cursor.getString(cursor.getColumnIndex("email"));
            }
        }
        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the loader with id 11 is handled here; results from any other loader are ignored.
        if (loader.getId() == 11) {
            this.data1 = data;
            swapCursor(data1);
            saveSearch();
            View v = getView().findViewById(R.id.no_contacts);
            // A null cursor counts as empty, so the no-contacts view is shown and mShowNoContacts
            // is set to true.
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
    }

    @Override
    public void onResume() {
        // The progress bar is hidden before the base resume runs, but only once a load has
        // finished, so a pending load keeps its indicator.
        if (_loadFinished) {
            hideProgressBar();
        }
        super.onResume();
    }

    @Override
    protected void handleReuseCursor() {
        // The first query runs again when the adapter has no cursor, when the host search is empty
        // but the saved search is not, or when the host search is non-empty and differs from the
        // saved one. For example, saved "an" with host "ann" restarts, while both empty keeps the
        // cursor.
        String activitySearch = mOnContactSelectedListener.getSearchString();
        if (mAdapter.getCursor() != null) {
            if (StringUtils.isEmpty(activitySearch)) {
                if (!StringUtils.isEmpty(mSearchString)) {
                    restartLoader(First_Query, null, this);
                }
            } else {
                if (StringUtils.isEmpty(mSearchString) || !mSearchString.equals(activitySearch)) {
                    restartLoader(First_Query, null, this);
                }
            }
        } else {
            restartLoader(First_Query, null, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mAdapter = new MyContactsAdapter(getActivity());

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected CursorLoader getFirstQuery() {

        // The search term is passed as the selection, and state plus both exclusion lists as
        // selection arguments, so the content provider interprets them. Null exclusion lists
        // become empty strings.
        String mSearchTerm = mOnContactSelectedListener.getSearchString();
        String companyExculdeIds = "";
        String phoneExculdeIds = "";
        if (mOnContactSelectedListener.getCompanyExculdeIds() != null) {
            companyExculdeIds = mOnContactSelectedListener.getCompanyExculdeIds();
        }
        if (mOnContactSelectedListener.getPhonesExculdeIds() != null) {
            phoneExculdeIds = mOnContactSelectedListener.getPhonesExculdeIds();
        }
        String sort = "display_name COLLATE NOCASE";
        return new CursorLoader(getActivity(), SearchContactsUtils.TM_MERGE_DETAILS_CONTACTS_CONTENT_URI,
                null, mSearchTerm, new String[]{String.valueOf(_state), companyExculdeIds, phoneExculdeIds}, sort);
    }

    @Override
    protected CursorLoader getSecondQuery() {
        return getMyCompanyCursorLoader();
    }

    @Override
    public boolean shouldShowSelectedIcon() {
        return shouldBeSelected;
    }

    public void setShouldBeSelected(boolean shouldBeSelected) {
        this.shouldBeSelected = shouldBeSelected;
    }

    public class MyContactsAdapter extends ContactsFragmentBase.ContactsAdapter {

        public MyContactsAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // The cursor moves to the row before the "_id" index is read, so the base getItemId
            // uses an index looked up with the cursor on that row.
            getCursor().moveToPosition(position);
            mRowIDColumn = getCursor().getColumnIndex("_id");
            long id = super.getItemId(position);
            return id;
        }

        @Override
        public CursorParms fillCursorParms(Cursor cursor) {
            // Local rows take the number from "data1" and the thumbnail photo, and have no email.
            // Server rows take mobile, email and the "contact_has_application" flag, and no photo.
            MyCursorParms cp = new MyCursorParms();
            cp.photoUri = null;
            int localIndex = cursor.getColumnIndex("mobile");
            cp.isLoacl = (localIndex == -1);
            cp.id = cursor.getLong(cursor.getColumnIndex("_id"));
            if (!cp.isLoacl) {
                cp.name = cursor.getString(cursor.getColumnIndex("display_name"));
                int numIndex = cursor.getColumnIndex("mobile");
                if (numIndex != -1) {
                    cp.number = cursor.getString(numIndex);
                } else {
                    Log.d("fillCursorParms", "fillCursorParms : server name: " + cp.name);
                }
                cp.mail = cursor.getString(cursor.getColumnIndex("email"));
                cp.photoUri = null;
                cp.hasTmApp = cursor.getInt(cursor.getColumnIndex("contact_has_application"));

            } else {
                cp.name = cursor.getString(cursor.getColumnIndex("display_name"));
                cp.number = cursor.getString(cursor.getColumnIndex("data1"));
                cp.mail = "";
                int index = cursor.getColumnIndex("photo_thumb_uri");
                cp.photoUri = cursor.getString(index);
            }

            // An empty number falls back to the email. For local rows that is "", so a local row
            // with an empty data1 ends with number "".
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
            // Dialer queries never show the icon. Otherwise the test groups as (server row and
            // hasTmApp == 1) or number in TmContacts, so a local row can also show it when its
            // number is known there.
            if (!WebRtcHelper.isDialerQuery()) {
                MyCursorParms mc = (MyCursorParms) cp_;
                boolean hasTm = ((!mc.isLoacl) && (mc.hasTmApp == 1) || TmContacts.getInstance(AllContactsFragment.this.getActivity()).contains(mc.number));
                return hasTm;
            }

            return false;
        }

        public class MyCursorParms extends ContactsFragmentBase.ContactsAdapter.CursorParms {
            /**
             * Set by fillCursorParms from the missing "mobile" column. showTmIcon casts to this
             * type, so it expects parameters built by this adapter.
             */
            public Boolean isLoacl;
        }
    }
}
