package com.torlatro.sdk.feature.qrc.venmo.activation

import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/** The links the Venmo QR info page shows. */
internal interface VenmoQrcInfoProvider {
    fun getLinks(): Map<QrcLinkType, String>
}
