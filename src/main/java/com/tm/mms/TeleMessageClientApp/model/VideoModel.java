/*
 * Holds a video attachment for a slide. It tracks the uri the video came from, so thumbnails can
 * be drawn from that source. The uri constructor reads the file name, duration and MIME type
 * through a cursor that the messaging state may replace. It then records the uri as the original
 * and checks the type against the content restriction, which may throw. The DRM constructor takes
 * the original uri from the wrapper's original-data bytes. getBitmap keeps one thumbnail in a
 * SoftReference, rebuilding it after collection. handleEvent turns SMIL playback events into
 * MediaAction entries and visibility changes, then notifies listeners.
 */
package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ContentRestrictionException;
import com.LogTag;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.ui.VideoAttachmentView;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class VideoModel extends RegionMediaModel {
    private static final String TAG = "Mms/media";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOGV = true;
    private static final int THUMBNAIL_BOUNDS_LIMIT = 480;
    /**
     * Starts empty; close sets it to null after recycling the bitmap.
     */
    private SoftReference<Bitmap> mBitmapCache = new SoftReference<Bitmap>(null);
    /**
     * Preferred thumbnail source; null when a constructor leaves it unset, in which case getUri is
     * used.
     */
    private Uri _originalUri;

	public VideoModel(Context context, String contentType, String src,
			Uri uri, RegionModel region) throws MmsException {
		super(context, "video", contentType, src, uri, region);
	}
    
	public VideoModel(Context context, String contentType,
			String src, Uri uri, RegionModel region, byte[] data)
			throws MmsException {
		super(context, "video", contentType, src, uri, region);
	}

	public VideoModel (Context context, String contentType, String src, DrmWrapper data, RegionModel regionModel) throws IOException {
        super(context, "video", contentType, src, data, regionModel);
        if (data != null) {
            byte[] originalDataLocation = data.getOriginalData();
            if (originalDataLocation != null) {
                 // The bytes are decoded with the platform default charset and parsed as a uri
                 // string.
                 String originalLocation = new String(originalDataLocation);
                 _originalUri = Uri.parse(originalLocation);
            }
        }
	}

    public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
        this(context, null, null, uri, region, null);
        // Runs after the superclass setup, so mContentType is filled in before
        // checkContentRestriction reads it.
        initModelFromUri(uri);
        _originalUri = uri;
        checkContentRestriction();
    }

	@Override
	protected boolean isPlayable() {
		return true;
	}

	@Override
    public Uri getUri()
    {
        return super.getUri();
    }

	protected void checkContentRestriction() throws ContentRestrictionException {
        ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
        cr.checkVideoContentType(mContentType);
	}

    /**
     * Recycles the cached thumbnail and drops the cache; any exception is printed and not
     * rethrown.
     */
    @Override
    public void close() {
        try {
            if (mBitmapCache != null) {
                Bitmap bitmap = mBitmapCache.get();
                bitmap.recycle();
                mBitmapCache = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public Uri getOriginalUri() {
        return _originalUri;   
    }
    
    /**
     * Reads the source name, duration and content type of the video.
     */
    private void initModelFromUri(Uri uri) throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = SqliteWrapper.query(mContext, cr, uri, null,
                                       null, null, null);
        if (c == null) {
            throw new MmsException("Bad URI: " + uri);
        }
        // The returned cursor replaces c and is the one closed in the finally block.
        c = DefaultMessagingManager.getInstance(mContext).getMessagingState().processCursor(c, uri, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mContext);
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Nothing found: " + uri);
            }
            
            String src;
            src = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

            // Keeps only the last path segment, for example "/sdcard/DCIM/clip.mp4" gives
            // "clip.mp4".
            mSrc = src.substring(src.lastIndexOf('/') + 1);
            
            int durationColumnIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            // Duration is set only when the cursor has that column; otherwise mDuration keeps its
            // earlier value.
            if (durationColumnIndex != -1) {
                mDuration = c.getInt(durationColumnIndex);
            }
            try {
                mContentType = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed MIME lookup is only printed, but an empty type still aborts here with
            // MmsException.
            if (TextUtils.isEmpty(mContentType)) {
                throw new MmsException("Type of media is unknown.");
            }

            if (Log.isLoggable(LogTag.APP, android.util.Log.VERBOSE)) {
                Log.v(TAG, "New VideoModel created: mSrc=" + mSrc +
                        " mContentType=" + mContentType + " mUri=" + uri);
            }
        } finally {
            c.close();
        }
        // Called after the cursor is closed, once mSrc and the type are set.
        initMediaDuration();
    }

    public Bitmap getBitmap() {
        return internalGetBitmap(_originalUri == null ? getUri() : _originalUri);
    }
    
    private Bitmap internalGetBitmap(Uri uri) {
        // A thumbnail that was collected or never made is rebuilt; a null result is not cached, so
        // the next call tries again.
        Bitmap bm = mBitmapCache.get();
        if (bm == null) {
            try {
                bm = VideoAttachmentView.createVideoThumbnail(mContext, uri);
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
	public void handleEvent(Event evt) {
        String evtType = evt.getType();
        if (DEBUG || LOCAL_LOGV) {
            Log.v(TAG, "[VideoModel] handleEvent " + evt.getType() + " on " + this);
        }
        // notify the listener that we start or stop playing
        MediaAction action = MediaAction.NO_ACTIVE_ACTION;
        if (evtType.equals("SmilMediaStart")) {
            action = MediaAction.START;
            // pause the music player while the video plays
            pauseMusicPlayer();
            mVisible = true;
        } else if (evtType.equals("SmilMediaEnd")) {
            action = MediaAction.STOP;
            // The video is hidden on end unless mFill equals 1.
            if (mFill != 1) {
                mVisible = false;
            }
        } else if (evtType.equals("SmilMediaPause")) {
            action = MediaAction.PAUSE;
            mVisible = true;
        } else if (evtType.equals("SmilMediaSeek")) {
            action = MediaAction.SEEK;
            mSeekTo = evt.getSeekTo();
            mVisible = true;
        }
        // Unrecognised event types still append NO_ACTIVE_ACTION and notify listeners.
        appendAction(action);
        notifyModelChanged(false);
	}

}
