/*
 * Holds one battery reading and when it was taken; toString prints one labelled line per field.
 */
package com.valrefen.rua.data

import java.util.Date

class RuaBatteryInfo( val batteryLevel : Int, val isCharging : Boolean, val lastTimeBatteryChecked : Date ) {
    override fun toString(): String = buildString {
        appendLine("BatteryLevel: $batteryLevel")
        appendLine("isCharging: $isCharging")
        appendLine("lastBatteryCheckTime: $lastTimeBatteryChecked")
    }
}
