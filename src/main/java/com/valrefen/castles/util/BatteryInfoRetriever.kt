/*
 * Reads the sticky battery-changed broadcast on each call and reduces it to a charge state or a
 * level percentage string. No receiver is left registered, and each method takes its own fresh
 * snapshot.
 */
package com.valrefen.castles.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryInfoRetriever(private val appContext: Context) {

    fun getBatteryStatus(): ChargeStatus {
        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // With a null receiver, registerReceiver only returns the last sticky battery intent and
        // registers nothing, so there is nothing to unregister.
        val batteryStatus = appContext.registerReceiver(null, iFilter)
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING
        // A missing intent or extra counts as present. With no intent, the status is -1 (not
        // charging), so the result is DCHG.
        val present = batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) ?: true
        return when {
            charging && present -> ChargeStatus.CHG
            present -> ChargeStatus.DCHG
            else -> ChargeStatus.NOT_AVAILABLE
        }
    }

    fun getBatteryLevel(): String {
        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = appContext.registerReceiver(null, iFilter)
        val level = batteryStatus?.let {
            val batteryLevel = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val batteryScale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // The level is scaled to a percentage, for example level 45 with scale 100 gives 45.0.
            100.times(batteryLevel).toFloat() / batteryScale
        }
        val present = batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) ?: true
        return if (present) level.toString() else "N/A"
    }

}
