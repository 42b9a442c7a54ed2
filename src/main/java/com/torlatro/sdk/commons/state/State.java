package com.torlatro.sdk.commons.state;

import com.torlatro.sdk.commons.thread.EventsLoop;

/**
 * A value that changes over time; observers get the current value on registration and each change
 * after it, on the caller's thread or on the given loop.
 */
public interface State<T> {
    void addObserver(StateObserver<T> observer);

    void addObserver(StateObserver<T> observer, EventsLoop eventsLoop);

    void removeObserver(StateObserver<T> observer);
}
