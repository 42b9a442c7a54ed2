/*
 * Holds five process-wide executors, each with one thread: printing, logging, payment, Dynatrace
 * network work and a Dynatrace scheduler. They are created when the class loads. Each getter
 * replaces its executor with a fresh one if it has been shut down, so work submitted after
 * shutdownAll still runs. shutdownAll calls shutdown, which lets queued tasks finish but accepts
 * no new ones.
 */
package vmos.vitamojo.common.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    private static ExecutorService printingExecutor;
    private static ExecutorService loggingExecutor;
    private static ExecutorService paymentExecutor;
    private static ExecutorService dynatraceExecutor;
    private static ScheduledExecutorService dynatraceScheduler;

    // Statically initialize the executors
    static {
        // On the four single-thread executors, tasks of the same kind run one at a time in
        // submission order.
        printingExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Printing-Executor"));
        loggingExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Logging-Executor"));
        paymentExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Payment-Executor"));
        dynatraceExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Dynatrace-Network"));
        dynatraceScheduler = Executors.newScheduledThreadPool(1, createNamedThreadFactory("Dynatrace-Scheduler"));
    }

    /**
     * Threads are named baseName-N, with N counting from 1 per factory, so the first printing
     * thread is Printing-Executor-1. A recreated executor gets a new factory, so its numbering
     * starts at 1 again. Daemon threads do not keep the JVM alive on their own.
     */
    public static ThreadFactory createNamedThreadFactory(final String baseName) {
        return new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, baseName + "-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static ExecutorService getPrintingExecutor() {
        if (printingExecutor.isShutdown()) {
            printingExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Printing-Executor"));
        }
        return printingExecutor;
    }

    public static ExecutorService getLoggingExecutor() {
        if (loggingExecutor.isShutdown()) {
            loggingExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Logging-Executor"));
        }
        return loggingExecutor;
    }

    public static ExecutorService getPaymentExecutor() {
        if (paymentExecutor.isShutdown()) {
            paymentExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Payment-Executor"));
        }
        return paymentExecutor;
    }

    /**
     * Declared as Executor, so callers of this getter cannot shut it down or wait on it without a
     * cast.
     */
    public static Executor getDynatraceExecutor() {
        if (dynatraceExecutor.isShutdown()) {
            dynatraceExecutor = Executors.newSingleThreadExecutor(createNamedThreadFactory("Dynatrace-Network"));
        }
        return dynatraceExecutor;
    }

    public static ScheduledExecutorService getDynatraceScheduler() {
        if (dynatraceScheduler.isShutdown()) {
            dynatraceScheduler = Executors.newScheduledThreadPool(1, createNamedThreadFactory("Dynatrace-Scheduler"));
        }
        return dynatraceScheduler;
    }


    public static void shutdownAll() {
        if (printingExecutor != null && !printingExecutor.isShutdown()) {
            printingExecutor.shutdown();
        }
        if (loggingExecutor != null && !loggingExecutor.isShutdown()) {
            loggingExecutor.shutdown();
        }
        if (loggingExecutor != null && !paymentExecutor.isShutdown()) {
            paymentExecutor.shutdown();
        }
        if (dynatraceScheduler != null && !dynatraceScheduler.isShutdown()) {
            dynatraceScheduler.shutdown();
        }
        if (dynatraceExecutor != null && !dynatraceExecutor.isShutdown()) {
            dynatraceExecutor.shutdown();
        }
    }

    /**
     * Only the printing, logging and payment executors are checked, so the two Dynatrace executors
     * do not affect the result.
     */
    public static boolean isShutdown() {
        return printingExecutor.isShutdown() && loggingExecutor.isShutdown() && paymentExecutor.isShutdown();
    }
}
