/*
 * Exposes a UsbDevice's descriptor data through UsbPoiDeviceProperties, reading each value from
 * the device on every call rather than caching it. The connection type is always USB, and the
 * vendor and product ids are rendered as decimal strings, e.g. vendor 0x0B00 gives "2816". The
 * product value comes from the inherited unitData instead of the USB descriptor.
 */
package com.valrefen.ram.usb

import android.hardware.usb.UsbDevice

import com.valrefen.poilib.properties.Configuration
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.poilib.usb.UsbPoiDeviceProperties
import com.valrefen.ram.AbstractRamDeviceProperties

class UsbRamDeviceProperties(private val device: UsbDevice) :
    AbstractRamDeviceProperties(), UsbPoiDeviceProperties {
    override fun getManufacturerName(): String? {
        return device.manufacturerName
    }

    override fun getProductName(): String? {
        return device.productName
    }

    fun updateProperties(
        serial: String,
        manufacturer: String,
        product: String
    ) {
        updatedSerial = serial
        updatedManufacturer = manufacturer
        updatedProduct = product
    }

    /**
     * The revision reported here is the USB serial number string, which can be null.
     */
    override fun getRev(): String? {
        return device.serialNumber
    }

    private var updatedSerial: String? = null
    /**
     * manufacturerName resolves to getManufacturerName above, so this is also the USB manufacturer
     * string.
     */
    override fun getManufacturer(): String? {
        return manufacturerName
    }

    override fun getName(): String {
        return device.deviceName
    }

    private var updatedManufacturer: String? = null
    override fun getProduct(): String? {
        return unitData.hardwareIdentifier
    }

    override fun getConnectionType(): PoiDeviceConnectionType {
        return PoiDeviceConnectionType.USB
    }

    private var updatedProduct: String? = null
    override fun getVid(): String? {
        return device.vendorId.toString()
    }

    /**
     * Get the product id of the device
     *
     * @return the product id of the device
     */
    override fun getPid(): String? {
        return device.productId.toString()
    }

    /**
     * Get the additional configurations.
     *
     * @return null, no additional configurations are provided
     */
    override fun getAdditionalConfigurations(): MutableList<Configuration>? {
        return null
    }

}
