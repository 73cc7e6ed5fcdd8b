package com.tm.mms.TeleMessageClientApp.multimedia;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listens for changes in callstate- when incoming call it pauses current playing mediaplayer instance
 *
 */
public class ChangePhoneStateListener extends PhoneStateListener {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// isHoldMediaPlayer is checked first, so a ringing call never creates a player through
			// getInstance. Only an existing, playing one is paused.
			if (TmAudioMediaPlayer.isHoldMediaPlayer() && TmAudioMediaPlayer.getInstance().isPlaying())
				TmAudioMediaPlayer.getInstance().pause();
			break;
		}
	}
}
