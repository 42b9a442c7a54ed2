/*
 * Contract for screen models: expose observable state, accept user intents.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.state.State

interface ViewModel<STATE, in INTENT> {

    val state: State<STATE>

    fun intent(intent: INTENT)
}
