/*
 * Renders a placeholder layout whose single button asks the system for the contacts-read
 * permission, and otherwise feeds the base class nothing to load. onCreateView wires the button to
 * this fragment's onClick, which routes to requestPermissions.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.Manifest;
import android.content.CursorLoader;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tm.mms.TeleMessageClientApp.R;

/**
 * Shown in place of the contact list; offers a button that requests
 * the contacts permission and otherwise does nothing.
 */
public class NoContactsFragment extends ContactsFragmentBase implements View.OnClickListener
{
    private final static String TAG = "NoContactsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_no_contacts, container, false);
        Button requestPermissionButton = (Button) view.findViewById(R.id.request_permission_button);
        requestPermissionButton.setOnClickListener(this);
        return view;
    }

    /**
     * Returns no loader, since this screen has no contact data to query.
     */
    @Override
    protected CursorLoader getFirstQuery()
    {
        return null;
    }

    /**
     * Left empty because there is no cursor behind this screen to reload.
     */
    @Override
    public void forceReloadCursor() {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.request_permission_button:
                requestPermissions();
                break;
        }
    }

    /**
     * The request goes through the host activity with request code 1, so the grant or denial
     * result is delivered to that activity's onRequestPermissionsResult.
     */
    private void requestPermissions()
    {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_CONTACTS},
                1);
    }
}
