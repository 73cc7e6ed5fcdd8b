package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on the default EventBus when a sibling or address-book sync ends, so that RunServerJob
 * can finish its job.
 */
public class JobEvent {
}
