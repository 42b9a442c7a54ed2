@file:JvmName("StateFlows")

package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * The state's values as a flow: the current one first, then each change.
 */
fun <T> State<T>.asFlow(): Flow<T> = callbackFlow {
    val observer = StateObserver<T> { trySend(it) }
    addObserver(observer)
    awaitClose { removeObserver(observer) }
}

/**
 * As [asFlow], with the values delivered on [eventsLoop], so a collector on that loop sees them
 * in the order the state changed.
 */
fun <T> State<T>.asFlow(eventsLoop: EventsLoop): Flow<T> = callbackFlow {
    val observer = StateObserver<T> { trySend(it) }
    addObserver(observer, eventsLoop)
    awaitClose { removeObserver(observer) }
}
