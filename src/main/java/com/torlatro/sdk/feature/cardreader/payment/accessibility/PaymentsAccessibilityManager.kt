package com.torlatro.sdk.feature.cardreader.payment.accessibility

/**
 * Accessibility of the payment screens on a device with an integrated reader (the screen reader
 * the device brings); devices without one get [None].
 */
internal interface PaymentsAccessibilityManager {
    object None : PaymentsAccessibilityManager
}
