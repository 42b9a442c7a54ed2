package com.torlatro.sdk.feature.qrc.venmo.activation

import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/** The links the Venmo QR activation page shows. */
internal interface VenmoQrcActivationInfoProvider {
    fun getActivationLinks(): Map<QrcLinkType, String>
}
