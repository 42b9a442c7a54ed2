package com.torlatro.sdk.feature.cardreader.readers.pairing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether Datecs V3 readers are offered for pairing and kept among the paired readers.
 */
internal interface V3ReaderBetaFlagManager {
    val isV3ReaderEnabled: StateFlow<Boolean>

    companion object {
        // The V3 reader is generally available: the flag starts on, like FEATURE_USB_TRANSPORT.
        private val v3ReaderEnabled = MutableStateFlow(true)

        fun create(): V3ReaderBetaFlagManager = object : V3ReaderBetaFlagManager {
            override val isV3ReaderEnabled: StateFlow<Boolean> = v3ReaderEnabled
        }
    }
}
