package com.tm.mms.TeleMessageClientApp.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;
import com.tm.mms.TeleMessageClientApp.drm.DrmException;
import com.tm.mms.TeleMessageClientApp.drm.DrmWrapper;
import com.tm.mms.TeleMessageClientApp.messagingstate.DefaultMessagingManager;
import com.tm.mms.TeleMessageClientApp.utils.SqliteWrapper;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One media of a slide: an image, video, audio, text, vCard or vCalendar. Its content is either
 * held as bytes or read from its Uri.
 */
public abstract class MediaModel {
	private static final String TAG = "Mms/media";

	/**
	 * A playback event of a slideshow: its type (SmilMediaStart, SmilMediaEnd, SmilMediaPause,
	 * SmilMediaSeek) and, for a seek, the position to seek to in milliseconds.
	 */
	public interface Event {
		String getType();

		int getSeekTo();
	}

	protected Context mContext;
	/**
	 * The kind of media: "image", "video", "audio", "text", "vcard" or "vcal".
	 */
	protected String mTag;
	protected String mSrc;
	protected String mContentType;
	protected Uri mUri;
	/**
	 * Duration in milliseconds, 0 when unknown.
	 */
	protected int mDuration;
	/**
	 * The SMIL fill of the media: 1 keeps the media shown after it ends.
	 */
	protected int mFill;
	protected int mSeekTo;
	/**
	 * Size of the content in bytes, -1 until it is counted.
	 */
	protected int mSize = -1;

	private byte[] mData;
	private DrmWrapper mDrmObjectWrapper;
	private final ArrayList<MediaAction> mActions = new ArrayList<MediaAction>();

	public MediaModel(Context context, String tag, String contentType, Uri uri) throws MmsException {
		this(context, tag, contentType, null, uri);
	}

	public MediaModel(Context context, String tag, String contentType, String src, Uri uri)
			throws MmsException {
		if (uri == null) {
			throw new MmsException("Bad URI: null");
		}
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		mUri = uri;
	}

	/**
	 * A media that keeps its content itself, such as a text.
	 */
	protected MediaModel(Context context, String tag, String contentType, String src) {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
	}

	public MediaModel(Context context, String tag, String contentType, String src, byte[] data) {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		mData = data;
		mSize = data != null ? data.length : 0;
	}

	public MediaModel(Context context, String tag, String contentType, String src, DrmWrapper wrapper) {
		mContext = context;
		mTag = tag;
		mContentType = contentType;
		mSrc = src;
		mDrmObjectWrapper = wrapper;
	}

	/**
	 * Whether uri points into the multimedia message provider, the phone's (content://mms) or
	 * the app's own.
	 */
	public static boolean isMmsUri(Uri uri) {
		if (uri == null || uri.getAuthority() == null) {
			return false;
		}
		String authority = uri.getAuthority();
		return authority.startsWith("mms") || authority.endsWith(".mms");
	}

	public String getTag() {
		return mTag;
	}

	public String getSrc() {
		return mSrc;
	}

	public String getContentType() {
		return mContentType;
	}

	public Uri getUri() {
		return mUri;
	}

	protected void setUri(Uri uri) {
		mUri = uri;
	}

	/**
	 * A copy of the content when the model holds it as bytes, otherwise null.
	 *
	 * @throws DrmException for a DRM-protected media, whose content is not handed out
	 */
	public byte[] getData() throws DrmException {
		if (mDrmObjectWrapper != null) {
			throw new DrmException("The content of a DRM-protected media is not handed out.");
		}
		if (mData == null) {
			return null;
		}
		byte[] copy = new byte[mData.length];
		System.arraycopy(mData, 0, copy, 0, mData.length);
		return copy;
	}

	/**
	 * Size of the content in bytes: the held bytes, or what the Uri reads. 0 when it can not be
	 * read.
	 */
	public int getMediaSize() {
		if (mSize < 0) {
			mSize = countSize();
		}
		return mSize;
	}

	private int countSize() {
		if (mData != null) {
			return mData.length;
		}
		if (mUri == null) {
			return 0;
		}
		InputStream in = null;
		int size = 0;
		try {
			in = mContext.getContentResolver().openInputStream(mUri);
			if (in == null) {
				return 0;
			}
			InputStream dis = UriChooser.getDecipheredInStream(in, mUri);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = dis.read(buffer)) != -1) {
				size += len;
			}
		} catch (IOException e) {
			Log.e(TAG, "Can't read " + mUri, e);
		} catch (SecurityException e) {
			Log.e(TAG, "Can't read " + mUri, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Can't close " + mUri, e);
				}
			}
		}
		return size;
	}

	protected boolean isPlayable() {
		return false;
	}

	/**
	 * Frees what the model keeps in memory.
	 */
	public void close() {
	}

	/**
	 * Handles a playback event of the slideshow.
	 */
	public abstract void handleEvent(Event evt);

	protected void appendAction(MediaAction action) {
		mActions.add(action);
	}

	/**
	 * Tells that the model changed. When its data changed, its size is counted again on the next
	 * getMediaSize call.
	 */
	protected void notifyModelChanged(boolean dataChanged) {
		if (dataChanged) {
			mSize = -1;
		}
	}

	/**
	 * Asks the music player to pause, so it does not play over this media.
	 */
	protected void pauseMusicPlayer() {
		Log.v(TAG, "pauseMusicPlayer");
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		mContext.sendBroadcast(i);
	}

	/**
	 * Reads the duration of the media behind mUri into mDuration. A media whose duration can not
	 * be read keeps 0.
	 */
	protected void initMediaDuration() throws MmsException {
		if (mUri == null) {
			throw new MmsException("Uri may not be null.");
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mContext, mUri);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (!TextUtils.isEmpty(duration)) {
				mDuration = Integer.parseInt(duration);
			}
		} catch (Exception ex) {
			Log.e(TAG, "MediaMetadataRetriever failed to get duration for " + mUri.getPath(), ex);
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// nothing more to free
			}
		}
	}

	/**
	 * Reads the source name and the content type of the media behind uri: from the part row for
	 * a message part, from the MediaStore row (mediaStoreUri is its table) for other content,
	 * and from the file name for a file. The source keeps only the last path segment.
	 */
	protected void initSourceFromUri(Uri uri, Uri mediaStoreUri) throws MmsException {
		String path = null;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			path = uri.getPath();
		} else {
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = SqliteWrapper.query(mContext, cr, uri, null, null, null, null);
			if (c == null) {
				throw new MmsException("Bad URI: " + uri);
			}
			boolean isPart = isMmsUri(uri);
			if (!isPart) {
				c = DefaultMessagingManager.getInstance(mContext).getMessagingState()
						.processCursor(c, uri, mediaStoreUri, mContext);
			}
			try {
				if (!c.moveToFirst()) {
					throw new MmsException("Nothing found: " + uri);
				}
				if (isPart) {
					path = firstString(c, "fn", "cl", "name", "_data");
					mContentType = firstString(c, "ct");
				} else {
					path = firstString(c, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME);
					mContentType = firstString(c, MediaStore.MediaColumns.MIME_TYPE);
				}
			} finally {
				c.close();
			}
			if (TextUtils.isEmpty(mContentType)) {
				mContentType = cr.getType(uri);
			}
		}
		if (!TextUtils.isEmpty(path)) {
			mSrc = path.substring(path.lastIndexOf('/') + 1);
		}
		if (TextUtils.isEmpty(mContentType) && !TextUtils.isEmpty(mSrc)) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(mSrc);
			mContentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		if (TextUtils.isEmpty(mContentType)) {
			throw new MmsException("Type of media is unknown.");
		}
	}

	private static String firstString(Cursor c, String... columns) {
		for (String column : columns) {
			int index = c.getColumnIndex(column);
			if (index != -1) {
				String value = c.getString(index);
				if (!TextUtils.isEmpty(value)) {
					return value;
				}
			}
		}
		return null;
	}
}
