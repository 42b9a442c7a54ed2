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

    public void addUppOnRxTimeout(final UppOnRxTimeout onRxTimeout) {
        listeners.add(onRxTimeout);
    }

    public void removeUppOnRxTimeout(final UppOnRxTimeout onRxTimeout) {
        listeners.remove(onRxTimeout);
    }

    public synchronized void startOrIgnore(final int timeoutSecs) {
        if (pending == null || pending.isDone()) {
            pending = EXECUTOR.schedule(this::expire, timeoutSecs, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private void expire() {
        synchronized (this) {
            pending = null;
        }
        for (final UppOnRxTimeout listener : listeners) {
            listener.onRxTimeout();
        }
    }
}
