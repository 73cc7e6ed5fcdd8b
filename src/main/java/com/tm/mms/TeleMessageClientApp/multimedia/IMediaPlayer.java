package com.tm.mms.TeleMessageClientApp.multimedia;

/**
 * A view that shows the playback of TmAudioMediaPlayer: the shared player calls it as the
 * playback it registered for goes on.
 */
public interface IMediaPlayer {
	/**
	 * Shows the play/pause/stop state.
	 */
	void setButtonState(TmAudioMediaPlayer.MP_STATE state);

	/**
	 * Shows the time left, in milliseconds.
	 */
	void updateView(int time);

	/**
	 * Shows the position reached, in milliseconds.
	 */
	void updateSeekBar(int time);

	/**
	 * Back to the state before playing, once playback stopped.
	 */
	void resetView();

	/**
	 * The position, in milliseconds, the user asked playback to start from; 0 for the start.
	 */
	int getProgressPosition();
}
