/*
 * Runs blocks on Android looper threads, each loop wrapping one Handler. Plain blocks are posted
 * straight to the handler. Scheduled blocks are also kept in a map by tag, so a later schedule or
 * cancel under that tag can take the pending one back off the handler. The companion's main,
 * background and readers loops are made on first use. The last two each start their own handler
 * thread, and create starts a new thread on every call.
 */
package com.torlatro.sdk.commons.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.util.concurrent.TimeUnit

/**
 * A single thread that runs posted work in order; scheduled work is named by a tag so it can be
 * cancelled or replaced.
 */
interface EventsLoop {
    fun post(block: () -> Unit)

    /** Replaces work still pending under the same [tag]. */
    fun schedule(tag: Any, delay: Long, unit: TimeUnit, block: () -> Unit)

    fun cancel(tag: Any)

    fun asDispatcher(): CoroutineDispatcher

    companion object {
        val main: EventsLoop by lazy { HandlerEventsLoop(Looper.getMainLooper()) }
        val background: EventsLoop by lazy { create("torlatro-background") }
        val readers: EventsLoop by lazy { create("torlatro-readers") }

        fun create(name: String): EventsLoop =
            HandlerEventsLoop(HandlerThread(name).apply { start() }.looper)
    }
}

private class HandlerEventsLoop(looper: Looper) : EventsLoop {
    private val handler = Handler(looper)
    /**
     * Holds the newest pending task for each tag; it is guarded by its own monitor because
     * schedule and cancel may be called from any thread, while tasks run on the looper.
     */
    private val tasks = mutableMapOf<Any, Runnable>()

    override fun post(block: () -> Unit) {
        handler.post(block)
    }

    override fun schedule(tag: Any, delay: Long, unit: TimeUnit, block: () -> Unit) {
        val task = object : Runnable {
            override fun run() {
                // A task removes its map entry only while it is still the task under that tag, so
                // a replacement scheduled meanwhile keeps its entry and can still be cancelled.
                synchronized(tasks) { if (tasks[tag] === this) tasks.remove(tag) }
                block()
            }
        }
        // put returns the task that was under the tag before, and that task is taken off the
        // handler, so only the newest block for a tag can run; for example, scheduling tag A twice
        // within the delay runs only the second block.
        synchronized(tasks) { tasks.put(tag, task) }?.let(handler::removeCallbacks)
        handler.postDelayed(task, unit.toMillis(delay))
    }

    override fun cancel(tag: Any) {
        synchronized(tasks) { tasks.remove(tag) }?.let(handler::removeCallbacks)
    }

    override fun asDispatcher(): CoroutineDispatcher = handler.asCoroutineDispatcher()
}
