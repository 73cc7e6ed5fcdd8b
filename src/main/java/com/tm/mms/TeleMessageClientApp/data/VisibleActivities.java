package com.tm.mms.TeleMessageClientApp.data;

/*
 * Application-level class to keep track of whether some activities are running or not
 */
public final class VisibleActivities {

    // List of monitored activities
    public static final int COMPOSE_MESSAGE_ACTIVITY = 0;

    // Singleton
    private static VisibleActivities sInstance;

    // List of activities visibility-states
    private static boolean composeMessageActivityVisible = false;

    private VisibleActivities() {}

    // Singleton
    public static VisibleActivities getInstance() {
        // Created on first call. The visibility flag is static, so every instance reads and writes
        // the same state.
        if (sInstance == null) {
            sInstance = new VisibleActivities();
        }
        return sInstance;
    }

    /**
     * Returns the state (visible or not) of an activity
     * @param activity  Id of the activity in question
     * @return true if activity is visible, false otherwise
     */
    public boolean isActivityVisible(int activity) {
        boolean visible = false;
        // Ids other than COMPOSE_MESSAGE_ACTIVITY are not tracked and always report false.
        switch (activity) {
            case COMPOSE_MESSAGE_ACTIVITY:
                visible =  composeMessageActivityVisible;
                break;
            default:
                break;
        }
        return visible;
    }

    /**
     * State change - Activity has become visible
     * @param activity  Id of the activity in question
     */
    public void activityResumed(int activity) {
        // Unknown ids are ignored, so resuming them records nothing.
        switch (activity) {
            case COMPOSE_MESSAGE_ACTIVITY:
                composeMessageActivityVisible = true;
                break;
            default:
                break;
        }
    }

    /**
     * State change - Activity has become hidden
     * @param activity  Id of the activity in question
     */
    public void activityPaused(int activity) {
        // Pausing clears the flag that activityResumed set; unknown ids are ignored.
        switch (activity) {
            case COMPOSE_MESSAGE_ACTIVITY:
                composeMessageActivityVisible = false;
                break;
            default:
                break;
        }
    }

}
