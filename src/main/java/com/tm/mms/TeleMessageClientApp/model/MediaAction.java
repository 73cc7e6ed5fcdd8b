package com.tm.mms.TeleMessageClientApp.model;

/**
 * What a playable media model asks its view to do next, as its playback events arrive.
 */
public enum MediaAction {
	NO_ACTIVE_ACTION,
	START,
	STOP,
	PAUSE,
	SEEK
}
