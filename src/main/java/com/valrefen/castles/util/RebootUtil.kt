package com.valrefen.castles.util

import CTOS.CtSystem

/**
 * Reboots the terminal (the POS's REBOOT request).
 */
class RebootUtil(private val system: CtSystem) {
    fun reboot() {
        system.shutdown(CtSystem.d_PWR_REBOOT)
    }
}
