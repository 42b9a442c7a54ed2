/*
 * Adapts a reader Device to the PoiDeviceProperties interface. Name and connection type are fixed
 * at construction. Firmware version, product name and the second serial number come from version
 * info that attachDeviceData supplies later, and the first serial number comes from capabilities
 * set elsewhere in the package. Until that data is set, the matching getters return null.
 */
package com.valrefen.rua

import com.valrefen.poilib.properties.Configuration
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.rua.data.DeviceTerminalCapabilities
import com.valrefen.rua.data.ReaderVersionInfo
import com.valrefen.rua.data.RuaBatteryInfo
import com.valrefen.rua.data.RuaDeviceExtraInfo
import com.roam.roamreaderunifiedapi.constants.CommunicationType
import com.roam.roamreaderunifiedapi.data.Device

class RuaDeviceProperties (hardwareDevice: Device) : PoiDeviceProperties {
    internal var capabilities: DeviceTerminalCapabilities? = null
    /**
     * Shared holder for the attached version and battery info. Both start as null and are replaced
     * in place by the attach methods.
     */
    private val extraInfo = RuaDeviceExtraInfo(null, null)

    private val hardwareDeviceString = hardwareDevice.toString()
    private val hardwareDeviceConnectionType = when (hardwareDevice.connectionType) {
        CommunicationType.Usb -> PoiDeviceConnectionType.USB
        CommunicationType.AudioJack -> PoiDeviceConnectionType.AUDIO_JACK
        CommunicationType.Bluetooth -> PoiDeviceConnectionType.BLUETOOTH
        else -> PoiDeviceConnectionType.UNKNOWN
    }

    internal fun attachDeviceData(data: ReaderVersionInfo?) {
        extraInfo.readerVersionInfo = data
    }

    internal fun attachBatteryInfo(batteryInfo: RuaBatteryInfo) {
        extraInfo.batteryInfo = batteryInfo
    }

    /**
     * Get the device information
     */
    override fun getName(): String = hardwareDeviceString
    override fun getConnectionType() = hardwareDeviceConnectionType
    override fun getDriver(): String = "RUA"
    override fun getDriverVersion(): String? = "1.38.0"
    override fun getFirmwareVersion(): String? {
        val userFileVersionInfo = extraInfo.readerVersionInfo?.user_file_version ?: return null
        // Keeps the last two characters of the version, then a dot and verflag. For example,
        // version "0105" with verflag "A" gives "05.A".
        return "${userFileVersionInfo.version?.takeLast(2)}.${userFileVersionInfo.verflag}"
    }
    override fun getManufacturerName(): String = "Ingenico"
    override fun getProductName(): String? = extraInfo.readerVersionInfo?.hardware_type?.let {
        // Keeps only the text before the first space, so "ABC 123" becomes "ABC". A name without a
        // space is returned whole.
        return@let if (it.contains(' ')) {
            it.substring(0, it.indexOf(' '))
        } else {
            it
        }
    }
    override fun getSerialNumber(): String? = capabilities?.serialNumber
    override fun getSerialNumber2(): String? = extraInfo.readerVersionInfo?.product_serial_number
    override fun getAdditionalConfigurations(): List<Configuration>? = null
    /**
     * Returns the live holder, so info attached after this call is still visible through it.
     */
    override fun getExtraDeviceData(): Any = extraInfo
    override fun getExtraDeviceDataClass(): Class<*> = RuaDeviceExtraInfo::class.java
    override fun getDefaultLabel(labelIndex: Int): String = ""
}
