package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

/**
 * A device matches on both ids; vendorId is 10793 unless given.
 */
internal data class SupportedUsbDevice(val productId: Int, val vendorId: Int = 10793)
