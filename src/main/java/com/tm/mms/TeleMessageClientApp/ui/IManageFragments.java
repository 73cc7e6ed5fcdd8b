/*
 * Lets a fragment ask its host to move to the previous or next fragment, or remove it.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.support.v4.app.Fragment;

public interface IManageFragments {
    void moveToPrev(Fragment currentFragment);

    void moveToNext(Fragment currentFragment);

    void removefragment(Fragment currentFragment);
}
