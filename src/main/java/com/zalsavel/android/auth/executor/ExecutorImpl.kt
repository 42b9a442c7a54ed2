/*
 * Runs tasks through two Android Handlers: background and delayed work goes to a worker Handler,
 * while results, errors and foreground tasks are posted to the main-thread Handler. Immediate
 * background calls reach schedule with zero delay, and each Unit overload wraps its callback for
 * the generic form. A shared atomic counter follows each background task from start until its
 * callback has run, and isIdle reports it.
 */
package com.zalsavel.android.auth.executor

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.zalsavel.android.auth.handler
import java.util.concurrent.atomic.AtomicInteger

internal class ExecutorImpl(
    private val backgroundHandler: Handler = HandlerThread("auth-worker").handler(),
    private val foregroundHandler: Handler = Handler(Looper.getMainLooper())
) : Executor {

    // Background tasks that have started but whose callback has not yet run
    private val runningTasks = AtomicInteger(0)

    /**
     * A task still waiting out its delay has not incremented the counter yet, and foreground tasks
     * are never counted.
     */
    override fun isIdle(): Boolean = runningTasks.get() == 0

    override fun execute(task: () -> Unit, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        execute<Unit>(task, { onComplete() }, onError)
    }

    override fun executeForeground(
        task: () -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        executeForeground<Unit>(task, { onComplete() }, onError)
    }

    override fun schedule(
        task: () -> Unit,
        delay: Long,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        schedule<Unit>(task, delay, { onComplete() }, onError)
    }

    override fun <T> execute(task: () -> T, onComplete: (T) -> Unit, onError: (Throwable) -> Unit) {
        schedule(task, 0, onComplete, onError)
    }

    override fun <T> executeForeground(
        task: () -> T,
        onComplete: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        foregroundHandler.post {
            val result = try {
                task()
            } catch (e: Throwable) {
                onError(e)
                return@post
            }
            // Because this call sits outside the try, an exception thrown by onComplete is not
            // passed to onError.
            onComplete(result)
        }
    }

    override fun <T> schedule(
        task: () -> T,
        delay: Long,
        onComplete: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        backgroundHandler.postDelayed({
            try {
                runningTasks.incrementAndGet()
                val result = task()

                foregroundHandler.post {
                    onComplete(result)
                    // The decrement waits until the callback has run on the main thread, so isIdle
                    // stays false until the caller has seen the result.
                    runningTasks.decrementAndGet()
                }
            } catch (e: Throwable) {
                foregroundHandler.post {
                    onError(e)
                    runningTasks.decrementAndGet()
                }
            }
        }, delay)
    }
}
