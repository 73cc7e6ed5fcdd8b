package com.tm.mms.TeleMessageClientApp.ui.activityBase;

/**
 * Screens that set up their own action bar. ActivityBase calls handleActionBar once, on the first
 * resume after onCreate.
 */
public interface IActionBar {

    void handleActionBar() throws Exception;
}
