/*
 * Declares the tipping settings per user id and reader model. PaymentConfigurationManagerImpl
 * writes them through its actions, and the response parser reads them when it builds each
 * configuration.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * The merchant's tipping settings per reader model: on or off, the style and the offered
 * percentages, and whether refunds include the tip.
 */
internal interface TippingSettingsStorage {
    /**
     * Distinct from getTippingPercentages, which also takes the backend defaults.
     */
    fun getCustomPercentages(readerModel: ReaderModel, userId: String): List<Int>?
    fun getTippingPercentages(readerModel: ReaderModel, userId: String, defaultPercentages: List<Int>?): List<Int>?
    fun getTippingStyle(readerModel: ReaderModel, userId: String): Int
    fun isRefundTippingEnabled(userId: String): Boolean
    fun isTippingEnabled(readerModel: ReaderModel, userId: String): Boolean
    fun setRefundTippingEnabled(userId: String, enabled: Boolean)
    fun setTippingEnabled(readerModel: ReaderModel, userId: String, enabled: Boolean)
    fun setTippingPercentages(readerModel: ReaderModel, userId: String, percentages: List<Int>)
    /**
     * style is a hex code; the manager passes style.hexCode.
     */
    fun setTippingStyle(readerModel: ReaderModel, userId: String, style: Int)

    companion object {
        // Holds the application context rather than the context passed in.
        fun create(context: Context): TippingSettingsStorage = TippingSettingsStorageImpl(context.applicationContext)
    }
}
