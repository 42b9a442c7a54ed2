/*
 * Collects RAM device details from incoming message payloads into one RamUnitData and serves them
 * through the PoiDeviceProperties getters. Callers pass the capability and version payloads
 * through the two add methods. The getters then read whatever has been stored so far, returning
 * empty strings for unset values.
 */
package com.valrefen.ram

import com.valrefen.poilib.properties.Configuration
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.util.ImmutableByteBuffer

abstract class AbstractRamDeviceProperties : PoiDeviceProperties {

    /**
     * Single mutable store written by both add methods and returned by reference from
     * getExtraDeviceData, so holders of that object see later updates.
     */
    protected var unitData: RamUnitData = RamUnitData()

    fun addRamDeviceCapabilities(messagePayload: ImmutableByteBuffer) {
        unitData.setDeviceCapabilities(messagePayload)
    }

    fun addRamDeviceVersion(messagePayload: ImmutableByteBuffer) {
        unitData.setRamDeviceVersion(messagePayload)
    }

    override fun getDriver(): String {
        return "RAM"
    }

    override fun getFirmwareVersion(): String {
        // A null release, for example before any version payload arrives, yields an empty string
        // instead of null.
        return unitData.retailPinpadPackageRelease ?: ""
    }

    override fun getSerialNumber(): String {
        return unitData.serialNumber2 ?: ""
    }

    override fun getSerialNumber2(): String {
        return unitData.serialNumber ?: ""
    }

    override  fun getDriverVersion(): String {
        return "1.40.0"
    }

    override fun getDefaultLabel(labelIndex: Int): String {
        return ""
    }

    override fun getExtraDeviceData(): RamUnitData {
        return unitData
    }

    override fun getAdditionalConfigurations(): MutableList<Configuration>? {
        return null
    }

    override fun getExtraDeviceDataClass(): Class<RamUnitData> {
        return RamUnitData::class.java
    }

}
