package com.tm.mms.TeleMessageClientApp.ui;

/**
 * A row of an IconListAdapter: a title and the drawable shown beside it.
 */
public class IconListItem {
	private final String mTitle;
	private final int mResource;

	public IconListItem(String title, int resource) {
		mTitle = title;
		mResource = resource;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getResource() {
		return mResource;
	}
}
