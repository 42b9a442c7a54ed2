/*
 * Keeps a per-organization enabled flag in SharedPreferences under "enabled" followed by the org
 * id, and reads it as true when nothing is stored. Reading, writing and watching all build the
 * same key, so changing it in one place alone would split them.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.SharedPreferences
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

internal class ActivationStorageImpl(
    private val prefs: SharedPreferences,
) : ActivationStorage {
    override fun isEnabled(orgId: String): Boolean = prefs.getBoolean("enabled".plus(orgId), true)

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun monitor(orgId: String): Flow<Boolean> {
        // The flow starts with the current value, so a new collector gets it at once. Being a
        // StateFlow, it drops a repeat of an equal value.
        val changeListenerFlow = MutableStateFlow(isEnabled(orgId))
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "enabled".plus(orgId)) {
                changeListenerFlow.tryEmit(isEnabled(orgId))
            }
        }
        return flow {
            // The listener is registered only when collection starts and is removed in
            // onCompletion. emitAll never finishes by itself, so removal happens when the
            // collector cancels.
            prefs.registerOnSharedPreferenceChangeListener(listener)

            emitAll(changeListenerFlow)
        }.onCompletion {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    override fun setEnabled(
        orgId: String,
        enabled: Boolean,
    ): Boolean {
        // apply() writes asynchronously, and the method returns the requested value rather than
        // reading it back.
        prefs.edit().putBoolean("enabled".plus(orgId), enabled).apply()
        return enabled
    }
}
