/*
 * Holds the shared executor for asynchronous calls and a builder-block function that creates a
 * client.
 */
package com.zalsavel.android.net

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Created on first use with a core of at least 2 threads; SynchronousQueue hands each task
 * straight to a thread, adding threads as needed, and extra idle ones end after 30 seconds.
 */
internal val httpClientExecutor = lazy {
    ThreadPoolExecutor(
        Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
        Int.MAX_VALUE,
        30L, TimeUnit.SECONDS,
        SynchronousQueue<Runnable>()
    )
}

fun httpClient (block: HttpClient.Builder.() -> Unit): HttpClient {
    return HttpClient.builder().apply(block).build()
}
