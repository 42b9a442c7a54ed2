/*
 * Implements State with a lock-guarded value and an ordered map of observers, each optionally
 * bound to an EventsLoop. addObserver delivers the current value immediately. update computes the
 * new value from the old one under the lock and runs the optional mutate callback. It then posts
 * to loop-bound observers while still locked, and after releasing the lock it calls loop-less
 * observers directly on the updating thread.
 */
package com.torlatro.sdk.commons.state;

import com.torlatro.sdk.commons.thread.EventsLoop;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * A {@link State} changed through {@link #update}; an update that gives an equal value notifies
 * nobody and returns false.
 */
public interface MutableState<T> extends State<T> {

    boolean update(Function1<T, T> action);

    static <T> MutableState<T> create(T initial) {
        return new Impl<>(initial, null);
    }

    /** [mutate] gets the old and the new value of each change, before the observers. */
    static <T> MutableState<T> create(T initial, Function2<T, T, Unit> mutate) {
        return new Impl<>(initial, mutate);
    }

    final class Impl<T> implements MutableState<T> {
        private final Function2<T, T, Unit> mutate;
        /**
         * Keyed by observer, so adding the same observer again replaces its loop instead of adding
         * a second entry; LinkedHashMap keeps notification in registration order.
         */
        private final Map<StateObserver<T>, EventsLoop> observers = new LinkedHashMap<>();
        private T value;

        Impl(T initial, Function2<T, T, Unit> mutate) {
            this.value = initial;
            this.mutate = mutate;
        }

        @Override
        public void addObserver(StateObserver<T> observer) {
            addObserver(observer, null);
        }

        @Override
        public void addObserver(StateObserver<T> observer, EventsLoop eventsLoop) {
            T current;
            synchronized (this) {
                observers.put(observer, eventsLoop);
                current = value;
                // Posted under the lock, so no later value reaches the loop before this one.
                if (eventsLoop != null) {
                    deliver(observer, eventsLoop, current);
                    return;
                }
            }
            // A loop-less observer is called outside the lock, so a slow callback does not hold up
            // other threads' updates; in exchange, a concurrent update may reach it before this
            // initial value does.
            deliver(observer, null, current);
        }

        @Override
        public synchronized void removeObserver(StateObserver<T> observer) {
            observers.remove(observer);
        }

        @Override
        public boolean update(Function1<T, T> action) {
            T old;
            T next;
            Map<StateObserver<T>, EventsLoop> targets;
            synchronized (this) {
                old = value;
                // action runs while the lock is held, so other updates and observer changes wait
                // until it returns.
                next = action.invoke(old);
                if (Objects.equals(old, next)) {
                    return false;
                }
                value = next;
                // Copies the observers, so the direct calls below can run without the lock, and an
                // observer removed after this point still receives this value.
                targets = new LinkedHashMap<>(observers);
                if (mutate != null) {
                    mutate.invoke(old, next);
                }
                // Posted under the lock, so each loop gets the values in the order they were set.
                for (Map.Entry<StateObserver<T>, EventsLoop> entry : targets.entrySet()) {
                    if (entry.getValue() != null) {
                        deliver(entry.getKey(), entry.getValue(), next);
                    }
                }
            }
            for (Map.Entry<StateObserver<T>, EventsLoop> entry : targets.entrySet()) {
                if (entry.getValue() == null) {
                    deliver(entry.getKey(), null, next);
                }
            }
            return true;
        }

        private void deliver(StateObserver<T> observer, EventsLoop eventsLoop, T elem) {
            if (eventsLoop == null) {
                observer.onNext(elem);
            } else {
                eventsLoop.post(() -> {
                    observer.onNext(elem);
                    return Unit.INSTANCE;
                });
            }
        }
    }
}
