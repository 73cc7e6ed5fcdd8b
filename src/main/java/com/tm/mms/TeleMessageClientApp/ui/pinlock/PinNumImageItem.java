/*
 * Holds one keypad cell's image resource id; getImageResId reports 0 for any non-positive id, such
 * as -1.
 */
package com.tm.mms.TeleMessageClientApp.ui.pinlock;

public class PinNumImageItem {
    private int imageResId;

    public PinNumImageItem(int image) {
        this.imageResId = image;
    }

    public int getImageResId() {
        return imageResId > 0 ? imageResId : 0;
    }

    public void setImageResId(int image) {
        this.imageResId = image;
    }

}
