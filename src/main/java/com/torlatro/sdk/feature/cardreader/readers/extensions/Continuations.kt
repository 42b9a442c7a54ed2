package com.torlatro.sdk.feature.cardreader.readers.extensions

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes with [value] unless the coroutine was already resumed or cancelled, as callbacks may
 * fire more than once or after the waiting side gave up.
 */
fun <T> Continuation<T>.safeResume(value: T) {
    if (this is CancellableContinuation && !isActive) return
    try {
        resume(value)
    } catch (e: IllegalStateException) {
        // already resumed
    }
}
