package com.torlatro.sdk.commons.state

/** A [MutableState] starting at [initial] that hands each change to [mutate] before its observers. */
fun <T> MutableState(initial: T, mutate: (T, T) -> Unit): MutableState<T> =
    MutableState.create(initial) { old, new -> mutate(old, new) }
