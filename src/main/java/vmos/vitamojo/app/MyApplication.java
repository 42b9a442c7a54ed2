/*
 * Creates a random session id prefix before the common application setup runs, registers itself
 * for process-wide start and stop events, and wraps the default uncaught exception handler so that
 * crashes are first reported to the Dynatrace wrapper. Moving to the foreground or background is
 * passed to LifecycleHandler, and coming to the foreground also clears all posted notifications
 * and closes the custom notification window. It also supplies the WorkManager configuration, with
 * INFO as the minimum log level.
 */
package vmos.vitamojo.app;

import android.app.NotificationManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import vmos.vitamojo.common.LifecycleHandler;
import vmos.vitamojo.common.MyApplicationCommon;
import vmos.vitamojo.common.pushNotification.CustomNotificationManager;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.VMOSUtils;

public class MyApplication extends MyApplicationCommon implements LifecycleObserver, Configuration.Provider {
    private String sessionIdPrefix;

    public String getSessionIdPrefix() {
        return sessionIdPrefix;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate, so getSessionIdPrefix already returns a value during the
        // common setup and in every activity.
        sessionIdPrefix = VMOSUtils.generateRandomSessionId(5);
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The earlier handler is captured so the chain continues; the finally block makes sure it
        // still runs even if reporting to Dynatrace throws.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, e) -> {
                    try {
                        DynatraceWrapper.getInstance().enterAction("Uncaught Exception").reportValue("Exception", e.toString()).leaveAction();
                    } finally {
                        // With no earlier handler, the exception is only reported.
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(thread, e);
                        }
                    }
                }
        );
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP when the whole app leaves the screen, not when a single
     * activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        LifecycleHandler.activityPaused();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        LifecycleHandler.activityResumed();

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.cancelAll();

        CustomNotificationManager customNotificationManager = CustomNotificationManager.getInstance();

        // getInstance can return null here, and in that case only the system notifications are
        // cleared.
        if (customNotificationManager != null) {
            customNotificationManager.getCustomNotificationWindow().close();
        }
    }
}
