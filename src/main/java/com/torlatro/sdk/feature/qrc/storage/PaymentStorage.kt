package com.torlatro.sdk.feature.qrc.storage

/** Whether the payment info page opens on boarding, per signed-in merchant. */
internal interface PaymentStorage {
    var shouldOpenInfoOnBoarding: Boolean
}
