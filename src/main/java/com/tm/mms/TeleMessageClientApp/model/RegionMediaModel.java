package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;

/**
 * A media that is drawn into a region of the slide layout.
 */
public abstract class RegionMediaModel extends MediaModel {
	protected RegionModel mRegion;
	/**
	 * Whether the media is shown in its region now.
	 */
	protected boolean mVisible = true;

	public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri,
			RegionModel region) throws MmsException {
		super(context, tag, contentType, src, uri);
		mRegion = region;
	}

	protected RegionMediaModel(Context context, String tag, String contentType, String src,
			RegionModel region) {
		super(context, tag, contentType, src);
		mRegion = region;
	}

	public RegionMediaModel(Context context, String tag, String contentType, String src,
			DrmWrapper wrapper, RegionModel region) {
		super(context, tag, contentType, src, wrapper);
		mRegion = region;
	}
}
