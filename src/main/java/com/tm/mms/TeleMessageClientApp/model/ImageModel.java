/*
 * Model of an image attachment. Construction reads only the pixel size of the image, and an image
 * picked for sending is then checked against the content restriction. A thumbnail no longer than
 * 480 on a side is decoded on demand and kept behind a SoftReference, so the VM may drop it under
 * memory pressure and getBitmap decodes it again. Every decode opens the uri through the content
 * resolver and passes the stream through UriChooser.getDecipheredInStream.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.ContentRestrictionException;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * Media model for an image attachment, with a softly cached thumbnail.
 */
public class ImageModel extends RegionMediaModel {
	private static final String TAG = "Mms/image";
	private static final int THUMBNAIL_BOUNDS_LIMIT = 480;

	private int mWidth;
	private int mHeight;
	private SoftReference<Bitmap> mBitmapCache = new SoftReference<Bitmap>(null);

	/**
	 * An image to send: its name and type are read from the uri, and it must keep to the
	 * content restriction.
	 */
	public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
		super(context, "image", null, null, uri, region);
		initSourceFromUri(uri, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The size must be read before checkContentRestriction, whose resolution check uses mWidth
		// and mHeight; without it both would still be 0 and always pass.
		decodeImageBounds();
		checkContentRestriction();
	}

	/**
	 * An image of a stored message, whose type and name are known.
	 */
	public ImageModel(Context context, String contentType, String src, Uri uri, RegionModel region)
			throws MmsException {
		super(context, "image", contentType, src, uri, region);
		decodeImageBounds();
	}

	protected void checkContentRestriction() throws ContentRestrictionException {
		ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
		cr.checkImageContentType(mContentType);
		cr.checkResolution(mWidth, mHeight);
	}

	@Override
	public void handleEvent(Event evt) {
		String evtType = evt.getType();
		if (evtType.equals("SmilMediaStart")) {
			mVisible = true;
		} else if (evtType.equals("SmilMediaEnd") && mFill != 1) {
			mVisible = false;
		}
		notifyModelChanged(false);
	}

	public Bitmap getBitmap() {
		// The soft reference may have been cleared since the last call; a null here means the
		// thumbnail is decoded again.
		Bitmap bm = mBitmapCache.get();
		if (bm == null) {
			try {
				bm = createThumbnailBitmap(THUMBNAIL_BOUNDS_LIMIT);
				if (bm != null) {
					mBitmapCache = new SoftReference<Bitmap>(bm);
				}
			} catch (OutOfMemoryError ex) {
				// fall through and return a null bitmap
			}
		}
		return bm;
	}

	@Override
	public void close() {
		// Recycling frees the pixel memory, and the cache is emptied so a later getBitmap decodes
		// a new bitmap instead of handing out the recycled one.
		Bitmap bitmap = mBitmapCache.get();
		if (bitmap != null) {
			bitmap.recycle();
		}
		mBitmapCache = new SoftReference<Bitmap>(null);
	}

	private void decodeImageBounds() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the decode returns no bitmap and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		decode(options);
		mWidth = options.outWidth;
		mHeight = options.outHeight;
	}

	/**
	 * Decodes the image scaled down by powers of two until neither side is longer than
	 * maxSide.
	 */
	private Bitmap createThumbnailBitmap(int maxSide) {
		// Reads the size again if the earlier read gave none.
		if (mWidth <= 0 || mHeight <= 0) {
			decodeImageBounds();
		}
		int sampleSize = 1;
		// Doubles the sample size until the longer side fits: for 2000x1500 and 480, 2000/4 is
		// 500, still too long, so the size ends at 8 and the image decodes at about 250x187.
		while (Math.max(mWidth, mHeight) / sampleSize > maxSide) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return decode(options);
	}

	private Bitmap decode(BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = mContext.getContentResolver().openInputStream(getUri());
			// A resolver that cannot give a stream yields a null bitmap rather than an exception.
			if (in == null) {
				return null;
			}
			// Only the raw stream is closed in the finally block.
			return BitmapFactory.decodeStream(UriChooser.getDecipheredInStream(in, getUri()), null, options);
		} catch (IOException e) {
			Log.e(TAG, "Can't read image " + getUri(), e);
			return null;
		} catch (SecurityException e) {
			Log.e(TAG, "Can't read image " + getUri(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Can't close " + getUri(), e);
				}
			}
		}
	}
}
