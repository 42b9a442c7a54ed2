package com.valrefen.ram

import com.valrefen.poilib.PoiDevice

/**
 * A RAM device, reached over USB (UsbRamDevice) or IP (IpRamDevice); its driver is a RamDeviceDriver.
 */
abstract class RamDevice : PoiDevice {
    abstract override fun getProperties(): AbstractRamDeviceProperties
}
