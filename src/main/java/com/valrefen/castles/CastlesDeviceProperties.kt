/*
 * Describes a Castles device's identity. The driver name, manufacturer, driver version and
 * connection type are fixed, and the name is taken from Android's Build.MODEL. Firmware, serial
 * numbers, product and extra configurations come from unit data set through setUnitData; before
 * that call they read as empty strings or null.
 */
package com.valrefen.castles

import android.os.Build

import com.valrefen.poilib.properties.Configuration
import com.valrefen.poilib.properties.PoiDeviceConnectionType
import com.valrefen.poilib.properties.PoiDeviceProperties

class CastlesDeviceProperties : PoiDeviceProperties {

    /**
     * Null until setUnitData is called; every reader below checks for null before using it.
     */
    internal var unitData: CastlesUnitData? = null

    fun setUnitData(unitData: CastlesUnitData) {
        this.unitData = unitData
    }

    override fun getDriver(): String = "Castles"

    /**
     * The model of the device running the app, which is the value that CastlesDeviceFeatures
     * matches model prefixes against.
     */
    override fun getName(): String = Build.MODEL

    override fun getFirmwareVersion(): String = unitData?.firmwareVersion ?: ""

    override fun getConnectionType(): PoiDeviceConnectionType = PoiDeviceConnectionType.ALWAYS_CONNECTED

    override fun getSerialNumber(): String = unitData?.serialNumber ?: ""

    override fun getSerialNumber2(): String = unitData?.serialNumber2 ?: ""

    override fun getDriverVersion(): String = "1.25.0"

    override fun getDefaultLabel(labelIndex: Int): String = ""

    override fun getExtraDeviceData() = unitData

    override fun getProductName() = unitData?.product

    override fun getManufacturerName() = "Castles"

    /**
     * Null while there is no unit data; otherwise it returns three entries, with chargeStatus
     * turned into a string by toString and emvEnabled written as "1" or "0".
     */
    override fun getAdditionalConfigurations(): List<Configuration>? =
            unitData?.let {
                listOf(
                        Configuration("batteryLevel", it.batteryLevel),
                        Configuration("batteryStatus", it.chargeStatus.toString()),
                        Configuration("emvEnabled", if (it.emvEnabled) "1" else "0"))
            }

    override fun getExtraDeviceDataClass() = CastlesUnitData::class.java
}
