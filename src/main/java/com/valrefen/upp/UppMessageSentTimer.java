package com.valrefen.upp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The heartbeat: while started, runs its task every period so a silent device is noticed. It
 * runs until cancelled, or until the given time has passed when started with one.
 */
public class UppMessageSentTimer {
    private final Runnable heartbeat;
    private final long periodMillis;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "UppHeartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> beat;
    private ScheduledFuture<?> stop;

    public UppMessageSentTimer(final Runnable heartbeat, final long periodMillis) {
        this.heartbeat = heartbeat;
        this.periodMillis = periodMillis;
    }

    public synchronized void start() {
        cancel();
        beat = executor.scheduleWithFixedDelay(heartbeat, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void start(final long timeoutMillis) {
        start();
        stop = executor.schedule(this::cancel, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        if (beat != null) {
            beat.cancel(false);
            beat = null;
        }
        if (stop != null) {
            stop.cancel(false);
            stop = null;
        }
    }

    public synchronized void shutdown() {
        cancel();
        executor.shutdownNow();
    }
}
