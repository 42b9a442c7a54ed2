/*
 * Maps the CoroutineDispatchers interface one-for-one onto the standard kotlinx Dispatchers, for
 * code that takes dispatchers as a dependency.
 */
package com.valrefen.castles.comm

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CastlesCoroutineDispatchers : CoroutineDispatchers {
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
    override val io: CoroutineDispatcher = Dispatchers.IO
}
