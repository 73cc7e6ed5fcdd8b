package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Activity;

/**
 * Selection callbacks from a chat row to the list that holds it.
 */
public interface IChatItemClick {

    /**
     * Selects the row if it was not selected and unselects it otherwise. Returns true when the
     * row is selected afterwards.
     */
    boolean toggleItem(ChatListItemBase chatListItem);

    IdsArrayList getSelectedItems();

    /**
     * The activity that shows the list.
     */
    Activity getCallingActivity();
}
