package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration

/**
 * Lets a debug build change the payment configuration the backend gave before it is used; a
 * release build uses it as given.
 */
internal interface PaymentConfigurationDebugger {
    fun apply(configuration: PaymentConfiguration): PaymentConfiguration

    companion object {
        val paymentConfigurationDebugger: PaymentConfigurationDebugger = object : PaymentConfigurationDebugger {
            override fun apply(configuration: PaymentConfiguration) = configuration
        }
    }
}
