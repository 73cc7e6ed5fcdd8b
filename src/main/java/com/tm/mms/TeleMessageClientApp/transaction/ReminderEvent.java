package com.tm.mms.TeleMessageClientApp.transaction;

/**
 * Posted on the EventBus when a reminder alarm has fired; ReminderService then finishes the
 * SCHEDULE_NEXT job it holds.
 */
public class ReminderEvent {
}
