package com.valrefen.castles.comm

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The dispatchers the driver's readers, dialogs and states launch on.
 */
interface CoroutineDispatchers {
    val default: CoroutineDispatcher
    val main: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
    val io: CoroutineDispatcher
}
