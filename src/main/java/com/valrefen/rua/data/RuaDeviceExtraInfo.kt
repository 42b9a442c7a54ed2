/*
 * Pairs optional version and battery data; toString prints each under a heading, writing null for
 * a missing part.
 */
package com.valrefen.rua.data

class RuaDeviceExtraInfo(var readerVersionInfo : ReaderVersionInfo?, var batteryInfo: RuaBatteryInfo?) {

    override fun toString(): String = buildString {
        appendLine("Battery Info")
        appendLine(batteryInfo)
        appendLine("Reader Version Json")
        appendLine(readerVersionInfo)
    }
}
