package com.tm.mms.TeleMessageClientApp.model;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.ContentRestrictionException;
import com.tm.mms.TeleMessageClientApp.MmsException;
import com.tm.mms.TeleMessageClientApp.data.Log;

/**
 * Media model for an audio attachment.
 */
public class AudioModel extends MediaModel {
	private static final String TAG = "Mms/audio";

	/**
	 * An audio to send: its name and type are read from the uri, and it must keep to the content
	 * restriction.
	 */
	public AudioModel(Context context, Uri uri) throws MmsException {
		super(context, "audio", null, null, uri);
		initSourceFromUri(uri, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		checkContentRestriction();
		initMediaDuration();
		Log.v(TAG, "New AudioModel created: mSrc=" + mSrc + " mContentType=" + mContentType
				+ " mUri=" + uri);
	}

	/**
	 * An audio of a stored message, whose type and name are known.
	 */
	public AudioModel(Context context, String contentType, String src, Uri uri) throws MmsException {
		super(context, "audio", contentType, src, uri);
	}

	protected void checkContentRestriction() throws ContentRestrictionException {
		ContentRestriction cr = ContentRestrictionFactory.getContentRestriction();
		cr.checkAudioContentType(mContentType);
	}

	@Override
	protected boolean isPlayable() {
		return true;
	}

	@Override
	public void handleEvent(Event evt) {
		String evtType = evt.getType();
		MediaAction action = MediaAction.NO_ACTIVE_ACTION;
		if (evtType.equals("SmilMediaStart")) {
			action = MediaAction.START;
			pauseMusicPlayer();
		} else if (evtType.equals("SmilMediaEnd")) {
			action = MediaAction.STOP;
		} else if (evtType.equals("SmilMediaPause")) {
			action = MediaAction.PAUSE;
		} else if (evtType.equals("SmilMediaSeek")) {
			action = MediaAction.SEEK;
			mSeekTo = evt.getSeekTo();
		}
		appendAction(action);
		notifyModelChanged(false);
	}
}
