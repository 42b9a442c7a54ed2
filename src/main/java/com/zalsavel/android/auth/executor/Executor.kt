/*
 * Declares an asynchronous task runner whose overloads run a task off the main thread, on the main
 * thread, or after a delay, then hand its result or thrown error to callbacks. The Unit overloads
 * take a no-argument completion callback, and create returns the Handler-based implementation.
 */
package com.zalsavel.android.auth.executor

internal interface Executor {
    fun isIdle(): Boolean
    fun execute(task: () -> Unit, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun <T> execute(
        task: () -> T,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun executeForeground(
        task: () -> Unit,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun <T> executeForeground(
        task: () -> T,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    /**
     * The delay is handed to Handler.postDelayed, so it is in milliseconds.
     */
    fun schedule(
        task: () -> Unit,
        delay: Long,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    fun <T> schedule(
        task: () -> T,
        delay: Long,
        onComplete: (T) -> Unit = {},
        onError: (Throwable) -> Unit = {}
    )

    companion object {
        fun create(): Executor = ExecutorImpl()
    }
}
