package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * The merchant's payment settings that a transaction runs under; one gratuity entry per reader
 * model.
 */
class PaymentConfiguration(val gratuityConfigs: List<Gratuity?>) {

    /**
     * [settingStyle] is the style chosen in the app's tipping settings, [apiStyle] the one sent to
     * the reader (none when tipping is off for the model); [maxPercentage] caps a gratuity as a
     * percentage of the amount.
     */
    class Gratuity(
        val readerModel: ReaderModel,
        val isEnabled: Boolean,
        val settingStyle: GratuityRequestType,
        val apiStyle: GratuityRequestType?,
        val maxPercentage: Int,
        val availableStyles: List<GratuityRequestType>,
    )
}
