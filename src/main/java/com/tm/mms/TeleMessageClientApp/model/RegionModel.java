package com.tm.mms.TeleMessageClientApp.model;

/**
 * A named rectangle of the slide layout that a visible media is drawn into.
 */
public class RegionModel {
	private final String mRegionId;
	private final int mLeft;
	private final int mTop;
	private final int mWidth;
	private final int mHeight;

	public RegionModel(String regionId, int left, int top, int width, int height) {
		mRegionId = regionId;
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
	}

	@Override
	public String toString() {
		return mRegionId + " [" + mLeft + "," + mTop + " " + mWidth + "x" + mHeight + "]";
	}
}
