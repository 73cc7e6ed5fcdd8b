package com.tm.mms.TeleMessageClientApp.ui;

import android.view.View;

/**
 * Taps on the rows of a RecyclerView, reported by RecyclerTouchListener.
 */
public interface ClickListener {

    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
