/*
 * Gives each activation method an integer level: NONE 0, CYCLEOFFLINE 1, REBOOT 2.
 */
package com.valrefen.fcc.pal.engine

enum class PalCommandActivationMethod(val level: Int) {
    NONE(0),
    CYCLEOFFLINE(1),
    REBOOT(2)
}
