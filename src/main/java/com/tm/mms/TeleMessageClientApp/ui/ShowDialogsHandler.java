/*
 * Queues show and dismiss requests for Dialog objects as messages on one shared Handler, with arg1
 * holding the action code and obj holding the dialog. The singleton is reference counted: each
 * getInstance call adds one, and finishWithInstance removes one, dropping the instance at zero so
 * the next call creates a fresh one. Messages with a null dialog are logged, and unknown codes are
 * ignored.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.tm.mms.TeleMessageClientApp.data.Log;

public class ShowDialogsHandler extends Handler {
    public static final int SHOW_DIALOG_CODE = 1;
    public static final int DISMISS_DIALOG_CODE = 2;

    /**
     * The count can only reach zero if every getInstance call is matched by one finishWithInstance
     * call.
     */
    private static int refCounter = 0;

    private static ShowDialogsHandler _instance;
    private ShowDialogsHandler() {
    }

    public static ShowDialogsHandler getInstance() {
        if (_instance == null) {
            // The no-argument Handler binds to the looper of the thread that first creates it.
            _instance = new ShowDialogsHandler();
        }
        refCounter++;
        return _instance;
    }

    public void finishWithInstance() {
        refCounter--;
        if (refCounter == 0) {
            _instance = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj != null) {
            switch (msg.arg1) {
                case SHOW_DIALOG_CODE:
                    ((Dialog)msg.obj).show();
                    break;
                case DISMISS_DIALOG_CODE:
                    ((Dialog)msg.obj).dismiss();
                    break;
            }
        } else {
            Log.d("handleMessage", "msg.obj is null !");
        }
    }

    public static Message createMessage(int action, Dialog dialog) {
        // Message.obtain takes the message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.arg1 = action;
        msg.obj = dialog;
        return msg;
    }

    public void createAndSendMessage(int action, Dialog dialog) {
        sendMessage(createMessage(action, dialog));
    }
}
