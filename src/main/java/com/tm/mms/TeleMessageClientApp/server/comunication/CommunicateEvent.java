package com.tm.mms.TeleMessageClientApp.server.comunication;

/**
 * Posted on the default EventBus when a server command has finished, so that
 * CommunicateWithServerHandleManager moves on to its next job.
 */
public class CommunicateEvent {
}
