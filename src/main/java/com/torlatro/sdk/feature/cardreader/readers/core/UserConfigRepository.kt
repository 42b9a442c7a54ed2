/*
 * Declares access to the user config as a StateFlow, plus a synchronized factory that builds one
 * UserConfigRepositoryImpl on the IO dispatcher and returns it on each later call, ignoring the
 * state passed then.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

interface UserConfigRepository {
    fun getConfig(): StateFlow<UserConfig?>

    companion object {
        private var repository: UserConfigRepository? = null

        @Synchronized
        fun create(
            userConfig: State<UserConfig>
        ) = repository ?: UserConfigRepositoryImpl(Dispatchers.IO, userConfig).also {
            repository = it
        }
    }
}
