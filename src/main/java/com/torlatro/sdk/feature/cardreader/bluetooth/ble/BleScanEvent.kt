package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent

/** A scan result or a scan failure, with the time it arrived. */
internal data class BleScanEvent(
    val timestamp: Long,
    val event: ScanEvent? = null,
    val exception: Exception? = null,
)

internal val Log.Companion.bluetoothGattWrapper: Log by lazy { Log.get("GattCallbackWrapper") }
