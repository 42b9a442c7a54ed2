package vmos.vitamojo.common;

/**
 * Tracks whether the app is in the foreground; MyApplication reports process start and stop, and
 * CustomNotificationManager posts notifications only while nothing is visible.
 */
public class LifecycleHandler {
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
