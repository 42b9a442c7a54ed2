/*
 * Battery status of a reader: charging or not charging with a level, or unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

sealed class ReaderBatteryState {
    class NotCharging(val level: Int) : ReaderBatteryState()
    class Charging(val level: Int) : ReaderBatteryState()
    object Unknown : ReaderBatteryState()

    companion object {
        fun create(isCharging: Boolean, level: Int): ReaderBatteryState {
            return when {
                // Levels outside 0..100, such as -1 or 150, map to Unknown whatever the charging
                // flag says.
                level in 0..100 && isCharging -> Charging(level)
                level in 0..100 && !isCharging -> NotCharging(level)
                else -> Unknown
            }
        }
    }
}
