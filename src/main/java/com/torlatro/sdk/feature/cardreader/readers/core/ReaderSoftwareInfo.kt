package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * The software a reader runs: its payment application version code and name, firmware and
 * Bluetooth module versions.
 */
data class ReaderSoftwareInfo(
    val softwareVersionCode: Int,
    val softwareVersionName: String,
    val firmwareVersion: String,
    val bluetoothVersion: String,
)
