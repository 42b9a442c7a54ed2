package com.valrefen.upp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One receive deadline at a time: startOrIgnore arms it unless it is already running, stop
 * disarms it, and on expiry every registered UppOnRxTimeout is called.
 */
public class UppRxTimeoutTimer {
    private final List<UppOnRxTimeout> listeners = new CopyOnWriteArrayList<>();
    /** One daemon thread serves the timers of every channel. */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "UppRxTimeoutTimer");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> pending;
    /** Advanced on every arm and stop so that an expiry already under way can tell it is stale. */
    private long generation;

    public void addUppOnRxTimeout(final UppOnRxTimeout onRxTimeout) {
        listeners.add(onRxTimeout);
    }

    public void removeUppOnRxTimeout(final UppOnRxTimeout onRxTimeout) {
        listeners.remove(onRxTimeout);
    }

    public synchronized void startOrIgnore(final int timeoutSecs) {
        if (pending == null || pending.isDone()) {
            final long armed = ++generation;
            pending = EXECUTOR.schedule(() -> expireIfCurrent(armed), timeoutSecs, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        generation++;
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private void expireIfCurrent(final long armed) {
        synchronized (this) {
            if (armed != generation) {
                return;
            }
            pending = null;
        }
        expire();
    }

    private void expire() {
        for (final UppOnRxTimeout listener : listeners) {
            listener.onRxTimeout();
        }
    }
}
