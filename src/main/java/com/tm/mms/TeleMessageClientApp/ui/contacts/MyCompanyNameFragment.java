/*
 * Shows the same company contacts as MyCompanyFragment, but through the unique company loader and
 * with the number line hidden on each row. Unless onlyIpMessaing is on or the state is a group
 * state, onLoadFinished wraps the cursor in CompanyCursorWrapper before the parent class receives
 * it.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.data.contentprovider.SearchContactsUtils;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

public class MyCompanyNameFragment extends MyCompanyFragment {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the adapter that super.onCreate just created, so this line must stay after the
        // super call.
        mAdapter = new MyCompanyNameContactsAdapter(getActivity());
    }

    @Override
    protected CursorLoader getFirstQuery() {
        return getMyCompanyUniqueCursorLoader();
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        boolean res = CommonUtils.getInstance(getActivity()).onlyIpMessaing() || SearchContactsUtils.isGroupState(_state);
        // The wrapper is applied only when both checks above are false.
        if (!res) {
            data = new CompanyCursorWrapper(data);
        }
        super.onLoadFinished(loader, data);
    }

    public class MyCompanyNameContactsAdapter extends MyCompanyContactsAdapter {
        public MyCompanyNameContactsAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean needInviteSort() {
            return true;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ((TextView) view.findViewById(R.id.contact_number)).setVisibility(View.GONE);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Passes true to initializeView, whereas the distribution list adapter passes false.
            // The number is hidden again here because a recycled row is bound without going
            // through newView.
            initializeView(context, cursor, view, true);
            ((TextView) view.findViewById(R.id.contact_number)).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldShowSelectedIcon() {
        return false;
    }
}
