/*
 * A lazily created singleton whose one action, run under the instance's lock, asks
 * MessagingNotification to refresh the new-message indicator for the given context.
 */
package com.tm.mms.TeleMessageClientApp.data;

import android.content.Context;

import com.tm.mms.TeleMessageClientApp.transaction.MessagingNotification;

public class BootManager {

    private static BootManager instance = null;

    public static BootManager getInstance() {
        if(instance == null) {
            instance = new BootManager();
        }
        return instance;
    }

    public synchronized void startBootNotification(Context context){
        MessagingNotification.updateNewMessageIndicator(context, false,true,true,null);
    }

}
