package com.tm.mms.TeleMessageClientApp.multimedia;

import android.content.ContentResolver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tm.mms.TeleMessageClientApp.TeleMessageAppBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TmAudioMediaPlayer holds one instance of MediaPlayer in a static variable.<br>
 * if MediaPlayer is null it creates new one. <br>
 * it play/pause and hold it's data(media attachment uri,msgID,etc..)<br>
 * <br>
 * it registers an iMediaPlayer and updates its view.<br>
 * when the player stops it unRegisters the iMediaPlayer.
 */
public class TmAudioMediaPlayer extends MediaPlayer {

	/**
	 * The value -1 means no message id is known. Identity checks then fall back to attachmentUri.
	 */
	private long msgId = -1;
 	public enum MP_STATE {
		PLAYING, PAUSED, STOPPED
	};

 	private Uri attachmentUri = null;
	private MP_STATE state;
	private IMediaPlayer iMediaPlayer = null;
	private Timer timer = null;
	private int duration;
	private MyTimerTask timerTask;
 	/**
 	 * This is the single shared player. free() releases it and clears this field, so the next
 	 * getInstance builds a new one.
 	 */
 	private static TmAudioMediaPlayer player = null;

 	private int savedSec = -1;

	public static TmAudioMediaPlayer getInstance() {
		if (player == null)
			player = new TmAudioMediaPlayer();
		return player;
	}
	
 	// Whether the player instance has been created.
	public static boolean isHoldMediaPlayer() {
		return player != null;
	}

 	private TmAudioMediaPlayer() {
		super();
		state = MP_STATE.STOPPED;
	}

 	private void register(IMediaPlayer listener) {
		iMediaPlayer = listener;
	}

 	public void unRegister() {
		iMediaPlayer = null;
	}

 	public void bind(IMediaPlayer listener) {
		register(listener);
	}

 	private void deleteUri() {
		attachmentUri = null;
	}

 	// Check if the player is playing the uri that you want.
	public static boolean isThisViewNeedRegister(Uri uri, long msgID) {
		boolean ret = false;
		// A STOPPED player matches no view. When the player knows a message id, only the id is
		// compared; otherwise the uri is compared.
		if (player != null && player.state != MP_STATE.STOPPED) {
			if (player.msgId != -1) { //if you know the msg Id
				if (player.msgId == msgID) // check with msgId
					ret = true;
			} else // if you know not the msg Id
				ret = player.attachmentUri.equals(uri);
		}
 		return ret;
	}

 	/**
 	 * Ids are compared only when both are known. After stop(), msgId is -1 and the uri is null, so
 	 * nothing matches the stopped player.
 	 */
 	public boolean isSameAttachment(Uri uri, long msgId) {
		if (this.msgId != -1 && msgId != -1)
			return this.msgId == msgId;
		if (this.attachmentUri != null)
			return this.attachmentUri.equals(uri);
		return false;
	}

 	/**
	 * play or pause the audio
	 *
 	 * @param att
	 * @param listener
	 * @param msgId
	 * @param isIP
	 */
	public void PlayOrPause(Uri att, IMediaPlayer listener, long msgId, boolean isIP) {
 		if (isSameAttachment(att, msgId)) { // if it's the same attachment
 			if (state == MP_STATE.PAUSED) { // if it was pause
				continuePause();
			} else if (state == MP_STATE.PLAYING) { // if it was playing
				pause();
			} else { // if it was stopped
				reset();
				play(att, listener, msgId, isIP);
			}
		} else { // else-Another audio
			// stop() resets the player to idle, which setDataSource needs before the next
			// attachment can load.
			stop();
			unRegister();
			register(listener);
			play(att, listener, msgId, isIP);
		}
	}

 	@Override
	public void pause() {
		super.pause();
		state = MP_STATE.PAUSED;
		stopTimer();
		if (iMediaPlayer != null)
			iMediaPlayer.setButtonState(state);
 	}

 	@Override
	public void stop() {
		setOnCompletionListener(null);
		stopTimer();
		super.stop();
		reset();
		state = MP_STATE.STOPPED;
		attachmentUri = null;
		msgId = -1;
 		if (iMediaPlayer != null) {
			iMediaPlayer.resetView();
			unRegister();
		}
 	}

 	public void stopPlay() {
		stop();
		unRegister();
		free();
	}

 	public void play(Uri att, IMediaPlayer listener, long msgId, boolean isIP) {
		if (att == null)
			return;
 		// The listeners are installed before prepareAsync so that onPrepared and onCompletion
 		// refer to this attachment.
 		setAudioStreamType(AudioManager.STREAM_MUSIC);
 		setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Gets the audio file duration.
				duration = getDuration();
				// iMediaPlayer is used here without a null check, so a listener must be registered
				// by the time preparation ends.
				seekTo(iMediaPlayer.getProgressPosition());
				start();
 				// Creating a new timer
				timer = new Timer();
				// Creating a new timer task
				timerTask = new MyTimerTask();
				timerTask.setPosition(getCurrentPosition());
				// Scheduling the task every 100 ms
				timer.schedule(timerTask, 10, 100);
 				// The state turns PLAYING only after preparation. Until then it keeps its earlier
 				// value.
 				state = MP_STATE.PLAYING;
				if (iMediaPlayer != null)
					iMediaPlayer.setButtonState(state);
			}
		});
 		setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopTimer();
				// On completion the shared instance is also freed, so the next playback creates a
				// new player.
				stop();
				free();
			}
		});
 		try {
			attachmentUri = att;
			this.msgId = msgId;
			// API 16 and above read the uri through the app context. Older versions open a file
			// descriptor, from a real path in IP mode or through the ContentResolver otherwise.
			if (CommonUtils.IsApi16AndAbove()) {
				setDataSource(TeleMessageAppBase.getTeleMessageAppContext(), att);
			} else {
				if (isIP) {//audio in IP mode
					String realPath =  CommonUtils.getRealPathFromURI(IPMultimedia.getMultimediaUri(att).toString());
					FileInputStream mediaInputStream = new FileInputStream(realPath);
					try {
						setDataSource(mediaInputStream.getFD());
					} finally {
						mediaInputStream.close();
					}
				} else {
					ContentResolver resolver = TeleMessageAppBase.getTeleMessageAppContext().getContentResolver();
					ParcelFileDescriptor fileDescriptor = null;
					try {
						fileDescriptor = resolver.openFileDescriptor(att, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						throw e;
					}
					try {
						setDataSource(fileDescriptor.getFileDescriptor());
					} finally {
						fileDescriptor.close();
					}
				}
 			}

			// This call returns at once; playback starts later in onPrepared.
			prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

 	/**
	 * Stop the timer
	 */
	private void stopTimer() {
		// A cancelled java.util.Timer cannot schedule again. Both fields are cleared so the next
		// start creates a fresh timer and task.
		if (timerTask != null)
			timerTask.cancel();
		timerTask = null;
		if (timer != null)
			timer.cancel();
		timer = null;
 	}

 	/**
	 * Continue the audio from last pause
	 */
	public void continuePause() {
		// A seek happens only for a positive saved position. Otherwise playback resumes where
		// MediaPlayer paused.
		if (iMediaPlayer != null && iMediaPlayer.getProgressPosition() > 0)
			seekTo(iMediaPlayer.getProgressPosition());
		start();
		state = MP_STATE.PLAYING;
 		// Creating a new timer
		timer = new Timer();
		timerTask = new MyTimerTask();
		timerTask.setPosition(getCurrentPosition());
		timer.schedule(timerTask, 10, 100);
		if (iMediaPlayer != null)
			iMediaPlayer.setButtonState(state);
	}

 	public static void free() {
		if (player != null) {
			player.state = MP_STATE.STOPPED;
			if (player.isPlaying()) {
				player.stop();
				player.unRegister();
				player.deleteUri();
 			}
			// release runs whether or not the player was playing. Afterwards only getInstance can
			// supply a usable player.
			player.release();
			player = null;
		}
	}

 	/**
	 * Return the current state of the player <br>
	 *
 	 * @return PLAYING, PAUSED, STOPPED
	 */
	public MP_STATE getState() {
		return state;
	}

 	/**
	 * Private class for timer task
	 *
 	 */
	private class MyTimerTask extends TimerTask {
		int position;

 		public void run() {
			// This runs on the Timer's background thread, so listener updates arrive off the main
			// thread.
			position = getCurrentPosition();
			int total = getDuration();
			if (iMediaPlayer != null) {
				iMediaPlayer.updateView(total - position);
				iMediaPlayer.updateSeekBar(position);
			}
		}

 		public void reset() {
			this.position = 0;
		}

 		public int getCounter() {
			return position;
		}

 		public void setPosition(int position) {
			this.position = position;
		}
	}
}
