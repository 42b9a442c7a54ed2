package com.torlatro.sdk.feature.cardreader.peripherals.barcode

/** A barcode scanner built into the payment device; devices without one get [None]. */
internal interface BarcodeScannerManager {
    object None : BarcodeScannerManager
}
