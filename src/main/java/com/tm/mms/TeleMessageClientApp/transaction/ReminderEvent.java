package com.tm.mms.TeleMessageClientApp.transaction;

/**
 * Posted on the EventBus when the reminder notification has been posted; ReminderService then
 * finishes the SCHEDULE_NEXT job it holds.
 */
public class ReminderEvent {
}
