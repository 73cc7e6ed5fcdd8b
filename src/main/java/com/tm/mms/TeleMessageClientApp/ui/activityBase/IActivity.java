/*
 * Contract shared by the activity base classes: each exposes its ActivityHelper and answers
 * settings, search, background-event, message-deleted and IP-only callbacks, while the interface
 * carries action name strings, background event codes and event data keys.
 */
package com.tm.mms.TeleMessageClientApp.ui.activityBase;

import android.os.Bundle;

/**
 * Interface with common method to handle different events in Activities
 * 
 * 
 */
public interface IActivity {
    /**
     * Action name strings, each distinct and sharing the com.tm.mms prefix.
     */
    String SETTINGS_CHANGED = "com.tm.mms.SETTINGS_CHANGED";
    String RESET_PIN_CODE = "com.tm.mms.RESET_PIN_CODE";
    String SHOW_POPUP="com.tm.mms.SHOW_POPUP";
    String SYNC_SIBLING_COMPLETE = "com.tm.mms.SYNC_SIBLING_COMPLETE";
    String SYNC_ADAPTER_COMPLETE = "com.tm.mms.SYNC_ADAPTER_COMPLETE";
    String FIRST_DATA_RETRIEVE_COMPLETE = "com.tm.mms.FIRST_DATA_RETRIEVE_COMPLETE";
    String BACKGROUND_EVENT = "com.tm.mms.BACKGROUND_EVENT";
    String MESSAGE_FROM_THREAD_DELETED = "com.tm.mms.MESSAGE_FROM_THREAD_DELETED";
    String DELETE_OR_CLEAR_ALL_THREADS_COMPLETE = "com.tm.mms.DELETE_OR_CLEAR_ALL_THREADS_COMPLETE";

    ActivityHelper  getActivityHelper();

    // Background events enum
    int RESET_PIN_CODE_EVENT = 0;
    int APP_UPGRADE = 1;
    int ENFORCE_PIN_LOCK_EVENT = 2;
    int DELETE_MESSAGE = 3;
    int DATA_DISABLED = 4;
    int USER_SUSPENDED = 5;
    int USER_DELETED = 6;
    int CONTACTS_CHANGE = 7;
    int USER_DISABLED = 8;
    int UPLOADING_NEW_FILE = 9;
	int ChangeIpOnlyState=10;
	int FindNewMergeConversation=11;
	int WIPE_MESSAGES=12;
	int IP_RESET_PINCODE=13;
	int REMOTE_GROUP_CHANGES=14;
	int REFRESH_TTL=15;
	int CLAIM_USER=16;
    int RESET_MAIN_SETTINGS_PAGE=17;
    int REFRESH_CONV=18;
    int ENABLE_REASSEMBLY=19;
    int REFRESH_MSG_STATUS_DETAILS=20;
    int RESET_UNREAD_COUNT=21;
    int START_WEB_RTC = 22;
    /**
     * Codes run from 0 to 23 with no gaps or repeats; a new code passed as eventType to
     * handleBackgroundEvent should take an unused value such as 24.
     */
    int UPDATE_RECENT_CALL = 23;

    // Event data keys
    String EXTRA_DATA = "EXTRA_DATA";
    String EXTRA = "EXTRA";
    String THREAD_INFO = "THREAD_INFO";

    /**
     * Handle Activity's settings changed events
     * 
     * @param msgType Type of event
     */
	void handleSettingsChanged(int msgType);

	boolean showSearchScreen();

	boolean registerBackgroundEvent();
	void handleBackgroundEvent(int eventType,Bundle data);
	/**
	 * Receives the deleted message as a string; FragmentActivityBase parses it as JSON, while the
	 * other bases ignore it.
	 */
	void handleMessageDeleted(String msgData);

    void handleIpOnly();
}
