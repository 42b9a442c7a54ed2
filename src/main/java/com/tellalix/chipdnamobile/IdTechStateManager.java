/*
 * Tracks the IDTech reader's state as one current value plus the value it replaced, shared between
 * threads. Reads go through volatile fields without locking. setCurrentState and awaitState
 * synchronize on the manager, so a waiter is woken by notifyAll whenever the state changes.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

/**
 * The IDTech reader's state, and the one before it, which callbacks return to.
 */
class IdTechStateManager {
    enum State {
        NotConnected(false),
        Connecting(false),
        Idle(false),
        Configuring(false),
        Firmware(false),
        CheckingPinPadInfo(false),
        StartingTransaction(true),
        PromptingForCard(true),
        LanguageSelection(true),
        ApplicationSelection(true),
        EmvCardRead(true),
        MagstripeCardRead(true),
        ResettingCardInterface(true),
        OnlineAuthorisation(true),
        Callback(true),
        FallForward(true),
        CompletingTransaction(false),
        StartingGetCardDetails(true);

        private final boolean canTerminate;

        State(boolean canTerminate) {
            this.canTerminate = canTerminate;
        }

        /** Whether a transaction in this state may be terminated. */
        boolean getCanTerminate() {
            return canTerminate;
        }
    }

    /**
     * Starts NotConnected; lastState stays null until the first real change.
     */
    private volatile State currentState = State.NotConnected;
    private volatile State lastState;

    State getCurrentState() {
        return currentState;
    }

    State getLastState() {
        return lastState;
    }

    synchronized void setCurrentState(State state) {
        // Setting the same state again changes nothing, so lastState keeps the earlier, different
        // state and no waiter is woken.
        if (state != currentState) {
            Timber.d("State %s -> %s", currentState, state);
            lastState = currentState;
            currentState = state;
            notifyAll();
        }
    }

    /** Waits up to timeoutMs for state; true when it is reached. */
    synchronized boolean awaitState(State state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (currentState != state && System.currentTimeMillis() < end) {
            // Waits at least 1 ms, since wait(0) would block with no timeout; e.g. with 500 ms
            // left it waits up to 500 ms, then the loop re-checks state and time, which also
            // covers spurious wakeups.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        // Answers from the state itself, so a state reached just as time ran out still counts; a
        // timeout of zero or less returns at once.
        return currentState == state;
    }
}
