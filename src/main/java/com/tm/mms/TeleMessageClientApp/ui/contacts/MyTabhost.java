package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that can be inflated from XML, and whose onTouchModeChanged skips the superclass
 * behaviour entirely.
 */
public class MyTabhost extends TabHost {

    public MyTabhost(Context context) {
        super(context);
    }

    public MyTabhost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Do nothing, so the tab host does not move the focus when the touch mode changes.
     *
     */
    public void onTouchModeChanged(boolean isInTouchMode) {

    }

}
