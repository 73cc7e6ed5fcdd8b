package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;

/**
 * The tabs of MainActivity. The activity calls these on the fragment of the shown tab.
 */
public interface ImainFragments {

    /**
     * Lets the toolbar scroll away with the list, or keeps it fixed, as the fragment's content
     * needs.
     */
    void updateToolbarBehaviour();

    /**
     * The floating action button of the main screen was tapped.
     */
    void actionButtonClicked(Context context);
}
