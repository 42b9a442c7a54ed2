package com.torlatro.sdk.commons.state;

/**
 * Receives the current value of a {@link State} when registered, then every change.
 */
public interface StateObserver<T> {
    void onNext(T elem);
}
