/*
 * Runs a timeout action when a lane stays too long in a state that waits for the card holder.
 * updateProgressMessage arms a one-shot timer on WAITING_FOR_CARD or DEBIT_CREDIT_SELECTION and
 * disarms it on any other message. The action therefore fires only if no other progress message
 * arrives within timeoutMillis. The timer runs on its own one-thread scheduler, which shutdown
 * stops.
 */
package vmos.vitamojo.common.payment.valrefen;

import com.valrefen.poilib.PoiDeviceProgressMessage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class for handling timeouts when a transaction is pending.
 */
public class LaneTimeoutTimer {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final long timeoutMillis;
    private final Runnable timeoutBlock;
    private ScheduledFuture<?> scheduledFuture;

    public LaneTimeoutTimer(ScheduledExecutorService realScheduler, long timeoutMillis, Runnable timeoutBlock) {
        this.timeoutMillis = timeoutMillis;
        this.timeoutBlock = timeoutBlock;
    }

    /**
     * Cancels any pending timeout first, so each waiting message restarts the full period. For
     * example, with 30000 ms, WAITING_FOR_CARD at t=0 and then DEBIT_CREDIT_SELECTION at t=20000
     * fires the action at t=50000.
     */
    private void start() {
        cancel();
        scheduledFuture = scheduler.schedule(timeoutBlock, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void cancel() {
        if (scheduledFuture != null) {
            // Passing true also interrupts the timeout action if it has already started.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    public void updateProgressMessage(PoiDeviceProgressMessage currentProgressMessage) {
        if (currentProgressMessage == PoiDeviceProgressMessage.WAITING_FOR_CARD ||
                currentProgressMessage == PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION) {
            start();
        } else {
            cancel();
        }
    }

    public void shutdown() {
        scheduler.shutdown();
    }

}
