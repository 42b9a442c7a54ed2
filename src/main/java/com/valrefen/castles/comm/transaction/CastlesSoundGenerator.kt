/*
 * Plays OK, error and key-tap tones on the alarm stream through one ToneGenerator shared by all
 * instances.
 */
package com.valrefen.castles.comm.transaction

import android.media.AudioManager
import android.media.ToneGenerator

import com.valrefen.poi.ui.sdk.SoundGenerator

class CastlesSoundGenerator : SoundGenerator {
    override fun soundOk() {
        // runCatching swallows any exception from startTone, and the null-safe call skips playback
        // if the generator was never created.
        runCatching {
            toneG?.startTone(93, SOUND_OK_CODE)
        }
    }

    override fun soundError() {
        runCatching {
            toneG?.startTone(95, SOUND_ERROR_CODE)
        }
    }

    override fun keyTap() {
        runCatching {
            toneG?.startTone(93, SOUND_TAP_CODE)
        }
    }

    companion object {
        /**
         * If construction fails, the generator stays null, so every sound becomes a no-op instead
         * of a crash.
         */
        private val toneG = try {
            ToneGenerator(AudioManager.STREAM_ALARM, VOLUME)
        } catch (ex: Exception) {
            null
        }

        /**
         * 100 is the top of ToneGenerator's volume range.
         */
        private const val VOLUME: Int = 100
        /**
         * These values are tone durations in milliseconds passed to startTone: error 1000 ms, OK
         * 200 ms, tap 20 ms.
         */
        private const val SOUND_ERROR_CODE = 1000
        private const val SOUND_OK_CODE = 200
        private const val SOUND_TAP_CODE = 20
    }
}
