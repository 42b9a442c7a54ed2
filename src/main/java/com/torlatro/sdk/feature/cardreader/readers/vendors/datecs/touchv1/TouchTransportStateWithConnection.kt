package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

/** A [ReaderTouchV1Transport.State] that holds the open link to the terminal's PIN pad. */
internal interface TouchTransportStateWithConnection {
    val socket: PinpadSocket
}
