@file:JvmName("StateFlows")

package com.torlatro.sdk.commons.state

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
