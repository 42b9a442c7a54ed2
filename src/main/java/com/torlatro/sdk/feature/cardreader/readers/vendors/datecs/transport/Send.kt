package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/** The outcome of a command that expects a reply. */
internal sealed class Send {
    class Successful(val response: CroneCommand) : Send()
    object Timeout : Send()
    object Failed : Send()
}

internal sealed class SendWithoutResponse {
    object Successful : SendWithoutResponse()
    object Failed : SendWithoutResponse()
}
