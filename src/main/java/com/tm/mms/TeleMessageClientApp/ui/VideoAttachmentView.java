package com.tm.mms.TeleMessageClientApp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * The view of a video attachment. Its thumbnails are frames taken from the video.
 */
public class VideoAttachmentView extends LinearLayout {
	private static final String TAG = "VideoAttachmentView";

	public VideoAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A frame of the video behind uri, or null when none can be taken.
	 */
	public static Bitmap createVideoThumbnail(Context context, Uri uri) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, uri);
			bitmap = retriever.getFrameAtTime(-1);
		} catch (RuntimeException ex) {
			Log.e(TAG, "Can't take a frame of " + uri, ex);
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {
				// nothing more to free
			}
		}
		return bitmap;
	}
}
