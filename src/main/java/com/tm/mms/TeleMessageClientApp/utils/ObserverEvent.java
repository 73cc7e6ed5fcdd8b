package com.tm.mms.TeleMessageClientApp.utils;

/**
 * EventBus event that stands in for a content observer's onChange where the app may not read the
 * SMS provider: a subscriber refreshes what it shows from the messages.
 */
public class ObserverEvent {
}
