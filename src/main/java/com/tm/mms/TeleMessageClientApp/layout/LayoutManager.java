package com.tm.mms.TeleMessageClientApp.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Keeps the layout the screen is in: its orientation and its width and height in pixels, taken
 * when the app starts and again whenever the configuration changes.
 */
public class LayoutManager {

	private static final String TAG = "LayoutManager";

	private static LayoutManager sInstance;

	private final Context mContext;

	private int mOrientation;
	private int mWidth;
	private int mHeight;

	private LayoutManager(Context context) {
		mContext = context;
		readLayout(context.getResources().getConfiguration());
	}

	public static void init(Context context) {
		sInstance = new LayoutManager(context.getApplicationContext());
	}

	public static LayoutManager getInstance() {
		return sInstance;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation != mOrientation) {
			readLayout(newConfig);
		}
	}

	private synchronized void readLayout(Configuration config) {
		mOrientation = config.orientation;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// The display metrics may not follow a rotation yet, so the longer side is taken as the
		// height in portrait and as the width in landscape.
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mWidth = longSide;
			mHeight = shortSide;
		} else {
			mWidth = shortSide;
			mHeight = longSide;
		}
		Log.d(TAG, "layout: orientation=" + mOrientation + " " + mWidth + "x" + mHeight);
	}
}
