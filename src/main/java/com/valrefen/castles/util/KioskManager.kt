/*
 * Hides the navigation and status bars to enter kiosk mode, and shows both again on exit.
 */
package com.valrefen.castles.util

import CTOS.CtSystem

class KioskManager(val system: CtSystem) {
    fun enterKiosk() {
        system.setNavigationbar(false)
        system.setStatusBar(DISABLE_STATUS_BAR)
    }

    fun exitKiosk() {
        system.setNavigationbar(true)
        system.setStatusBar(ENABLE_STATUS_BAR)
    }

    companion object {
        const val DISABLE_STATUS_BAR = 0x00
        const val ENABLE_STATUS_BAR = 0x01
    }
}
