package com.torlatro.sdk.feature.cardreader.readers.core.extensions

import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3

/**
 * The link a reader is on, as analytics name it (Usb, Dock or Bluetooth); null for a reader that
 * is not on one of the SDK's transports.
 */
internal fun Reader.toAnalyticsConnectionType(): String? = (this as? DatecsReaderV3)?.transportType?.name
