package com.tm.mms.TeleMessageClientApp.ui;

/**
 * EventBus event on which the screen in front shows its permission snack bar.
 */
public class SnackBarEvent {
}
