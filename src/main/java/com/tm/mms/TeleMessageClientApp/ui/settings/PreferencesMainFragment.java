/*
 * Main settings fragment whose only addition to its base is an options-menu item, labelled with
 * the edit-profile string and kept in the overflow menu.
 */
package com.tm.mms.TeleMessageClientApp.ui.settings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tm.mms.TeleMessageClientApp.R;

public class PreferencesMainFragment extends PreferencesMainFragmentBase {
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.add(getString(R.string.edit_profile)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
}
