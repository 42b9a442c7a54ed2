/*
 * Exposes a user config state as a StateFlow, with the repository itself serving as the coroutine
 * scope on the given dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.asFlow
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class UserConfigRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    userConfig: State<UserConfig>,
) : UserConfigRepository, CoroutineScope {
    override val coroutineContext: CoroutineContext = ioDispatcher
    /**
     * Eager sharing starts collecting at construction and never stops on its own; the value stays
     * null until the source flow first emits.
     */
    private val config = userConfig
        .asFlow()
        .stateIn(this, SharingStarted.Eagerly, null)

    override fun getConfig(): StateFlow<UserConfig?> = config
}
