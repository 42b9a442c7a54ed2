/*
 * One-shot hand-off of a boolean result between threads: setResult queues it, getResult waits for
 * it, and the outcome stays cached until reset clears both.
 */
package com.valrefen.upp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class AsyncBooleanEvent {

    static final int TIMEOUT = -1;

    static final int FAILURE = 0;
    static final int SUCCESS = 1;

    private volatile int value = -1;
    /**
     * The capacity is one, so a second setResult returns false until the first result is consumed
     * or reset.
     */
    private final LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<>(1);
    private volatile boolean doneWaiting = false;

    int getResult(long timeoutMillis) {
        // After the first wait, the cached value is returned without polling again, even if that
        // wait timed out or was interrupted, so TIMEOUT persists until reset.
        if (this.doneWaiting) {
            return this.value;
        }

        try {
            Boolean messageResult = queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (messageResult != null) {
                this.value = messageResult ? SUCCESS : FAILURE;
            }
        } catch (InterruptedException e) {
            // Ensure that we propagate the interrupt up the chain
            Thread.currentThread().interrupt();
        } finally {
            this.doneWaiting = true;
        }

        return this.value;
    }

    public boolean setResult(boolean result) {
        return queue.offer(result);
    }

    public void reset() {
        // flush the queue
        queue.poll();
        this.doneWaiting = false;
        this.value = -1;
    }
}
