/*
 * Narrows the compose screen's options menu. Four items are always hidden, delete shows with one
 * or more selected items, and copy shows only with exactly one, so two selected items show delete
 * but not copy.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.view.Menu;

import com.tm.mms.TeleMessageClientApp.R;

public class ComposeMessageActivity extends ComposeMessageActivityBase {

    @Override
    protected void initResourceRefs() {
        super.initResourceRefs();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.force_menu).setVisible(false);
        menu.findItem(R.id.compose_menu_forward).setVisible(false);
        menu.findItem(R.id.compose_menu_details).setVisible(false);
        menu.findItem(R.id.compose_menu_quicktext).setVisible(false);

        menu.findItem(R.id.compose_menu_delete).setVisible(_selectedItems >= 1 );
        menu.findItem(R.id.compose_menu_copy).setVisible(_selectedItems == 1 );

        return true;
    }



}
