/*
 * Hands each bitmap the base loader passes to createDrawable to the CommonUtils singleton, which
 * crops it to its centre square and wraps it in a RoundedDrawable.
 */
package com.tm.mms.TeleMessageClientApp.ui.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

/**
 * An ImageLoader that shows each loaded image as a round avatar.
 */
public abstract class ImageRoundedDrawableLoader extends ImageLoader {

	protected ImageRoundedDrawableLoader(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected Drawable createDrawable(Bitmap bitmap) {
		// A 200x100 bitmap is cut to its middle 100x100 square, starting 50 pixels in.
		return CommonUtils.getInstance(mContext).createRoundedDrawable(bitmap);
	}
}
