package com.torlatro.sdk.feature.qrc.ui.activation

/** The links a QR feature's activation and info pages show. */
enum class QrcLinkType {
    READ_MORE,
}
