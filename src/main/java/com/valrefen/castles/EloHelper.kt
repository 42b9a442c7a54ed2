/*
 * Sleeps the calling thread only when the brand given at construction equals "Elo" exactly, which
 * is case-sensitive; for any other brand both methods return at once. The plain pause defaults to
 * one second and the PIN pause is 1.5 seconds.
 */
package com.valrefen.castles

/**
 * Helper class for detecting Elo devices and treating them differently.
 */
class EloHelper (brand : String, val product : String) {

    companion object {
        const val ELO = "Elo"

        private const val ONE_SECOND_MS = 1000L
        private const val ONE_AND_HALF_SECOND_MS = 1500L
    }

    val isEloDevice: Boolean = ELO == brand

    fun doEloSleep(millis: Long = ONE_SECOND_MS ) {
        when (isEloDevice) {
            true -> Thread.sleep(millis)
            else -> {}
        }
    }

    @Throws(InterruptedException::class)
    fun doEloSleepForPin() {
        when (isEloDevice) {
            true -> Thread.sleep(ONE_AND_HALF_SECOND_MS)
            else -> {}
        }
    }
}
