package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on the default EventBus when TMRequestRetrier has no send result outstanding.
 */
public class RetrierEvent {
}
