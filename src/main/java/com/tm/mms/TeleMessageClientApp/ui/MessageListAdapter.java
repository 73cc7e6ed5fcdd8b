package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Cursor adapter of a message list, the type handed to the data set callbacks of
 * CursorMsgListAdapter.OnDataSetChangedListener.
 */
public abstract class MessageListAdapter extends CursorAdapter {

    public MessageListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
}
