/*
 * Runs the device info action, then attaches a null event listener with the flag set to true.
 */
package com.valrefen.fcc

class ReadDeviceInfoCallback(
    private val onDeviceInfo: () -> Unit,
    private val executor: FccLaneExecutor
) : () -> Unit {
    override operator fun invoke() {
        onDeviceInfo()
        executor.lane.driver.attachEventListener(null, true)
    }
}
