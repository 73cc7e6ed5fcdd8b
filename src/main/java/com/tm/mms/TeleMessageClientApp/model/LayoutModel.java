package com.tm.mms.TeleMessageClientApp.model;

/**
 * The layout of the slides of a slideshow: the image (or video) region above the text region.
 */
public class LayoutModel {
	public static final String IMAGE_REGION_ID = "Image";
	public static final String TEXT_REGION_ID = "Text";

	/**
	 * Size of the layout, in layout units.
	 */
	private static final int LAYOUT_WIDTH = 320;
	private static final int LAYOUT_HEIGHT = 480;

	private final RegionModel mImageRegion;
	private final RegionModel mTextRegion;

	public LayoutModel() {
		int imageHeight = LAYOUT_HEIGHT * 2 / 3;
		mImageRegion = new RegionModel(IMAGE_REGION_ID, 0, 0, LAYOUT_WIDTH, imageHeight);
		mTextRegion = new RegionModel(TEXT_REGION_ID, 0, imageHeight, LAYOUT_WIDTH, LAYOUT_HEIGHT - imageHeight);
	}

	public RegionModel getImageRegion() {
		return mImageRegion;
	}

	public RegionModel getTextRegion() {
		return mTextRegion;
	}
}
