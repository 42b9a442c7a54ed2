/*
 * Runs the subclass's runTask on a single scheduled thread, and can be stopped and started again.
 */
package vmos.vitamojo.common.utils.offlineManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class UpdateScheduler {
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private boolean isRunning = false;

    public void startCheckerTask() {
        // A stopped scheduler cannot accept new tasks, so a fresh one is created
        if (scheduler.isShutdown()) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        Runnable checkTask = this::runTask;

        // The first run comes five minutes after starting and then every five minutes. Runs never
        // overlap, since there is one thread and fixed-rate runs of a task do not execute
        // concurrently.
        scheduler.scheduleAtFixedRate(checkTask, 5, 5, TimeUnit.MINUTES);

        isRunning = true;
    }

    public void stopRepeatingTask() {
        scheduler.shutdown();
        isRunning = false;
    }

    public Boolean getIsRunning() {
        return this.isRunning;
    }

    protected abstract void runTask();
}
