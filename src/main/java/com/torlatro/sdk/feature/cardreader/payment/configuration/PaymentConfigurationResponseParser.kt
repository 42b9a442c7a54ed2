/*
 * Turns the backend's configuration JSON into a PaymentConfiguration with one entry for each
 * reader key, in the order of readerKeys. An entry is null when the reader's section or its
 * gratuity config is missing, tipping is not available, or no usable type remains. Each type entry
 * becomes a GratuityRequestType. The merchant's stored style picks among these types, falling back
 * to the first one, and the stored enabled flag decides whether that style is also sent as
 * apiStyle. Percent types use the stored percentages before the backend's defaults.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.KEY_DATECS_READER_V1
import com.torlatro.sdk.commons.network.KEY_DATECS_READER_V2
import com.torlatro.sdk.commons.network.KEY_DATECS_READER_V3
import com.torlatro.sdk.commons.network.KEY_DATECS_TERMINAL_TOUCH_1
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_AVAILABLE
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_MIN_PA_VERSION
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_TYPE
import com.torlatro.sdk.commons.network.KEY_READER_GRATUITY_CONFIG_TYPES
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the backend's payment configuration: per reader key, whether tipping is available, its
 * types and percentages; the merchant's own tipping settings for [userId] choose among them.
 */
internal interface PaymentConfigurationResponseParser {

    fun parse(response: JSONObject, userId: String, storage: TippingSettingsStorage): PaymentConfiguration

    companion object {
        /**
         * Read with optInt and a default of 100 when absent.
         */
        private const val KEY_MAX_PERCENTAGE = "MAX_PERCENTAGE"

        /**
         * mapOf keeps insertion order, so gratuityConfigs always has four entries in this order.
         */
        private val readerKeys = mapOf(
            KEY_DATECS_READER_V1 to ReaderModel.DatecsV1,
            KEY_DATECS_READER_V2 to ReaderModel.DatecsV2,
            KEY_DATECS_READER_V3 to ReaderModel.DatecsV3,
            KEY_DATECS_TERMINAL_TOUCH_1 to ReaderModel.DatecsTouchV1,
        )

        /**
         * The returned parser keeps no state; all per-user data comes from its arguments.
         */
        fun create(): PaymentConfigurationResponseParser = object : PaymentConfigurationResponseParser {
            override fun parse(response: JSONObject, userId: String, storage: TippingSettingsStorage) =
                PaymentConfiguration(readerKeys.map { (key, model) ->
                    response.optJSONObject(key)?.optJSONObject(KEY_READER_GRATUITY_CONFIG)
                        ?.takeIf { it.optBoolean(KEY_READER_GRATUITY_CONFIG_AVAILABLE) }
                        ?.let { gratuity(it, model, userId, storage) }
                })
        }

        private fun gratuity(json: JSONObject, model: ReaderModel, userId: String, storage: TippingSettingsStorage): PaymentConfiguration.Gratuity? {
            // Without a types array, tipping counts as unavailable for this model.
            val types = json.optJSONArray(KEY_READER_GRATUITY_CONFIG_TYPES) ?: return null
            // Types with an unknown code come back null and are dropped.
            val available = (0 until types.length()).mapNotNull { type(types.getJSONObject(it), model, userId, storage) }
            val chosen = storage.getTippingStyle(model, userId)
            // Example: with types [Total, Percent] and a stored code equal to Percent's hex code,
            // Percent is chosen. A stored code matching neither picks Total, and an empty list
            // gives null.
            val style = available.find { it.hexCode == chosen } ?: available.firstOrNull() ?: return null
            val enabled = storage.isTippingEnabled(model, userId)
            // When tipping is disabled, apiStyle is null while settingStyle still holds the chosen
            // style.
            return PaymentConfiguration.Gratuity(model, enabled, style, style.takeIf { enabled }, json.optInt(KEY_MAX_PERCENTAGE, 100), available)
        }

        private fun type(json: JSONObject, model: ReaderModel, userId: String, storage: TippingSettingsStorage): GratuityRequestType? {
            // A missing minimum version reads as "0".
            val version = json.optString(KEY_READER_GRATUITY_CONFIG_MIN_PA_VERSION, "0")
            val cents = json.optBoolean(KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS)
            // A missing type code reads as -1.
            return when (json.optInt(KEY_READER_GRATUITY_CONFIG_TYPE, -1)) {
                GratuityRequestType.Total.HEX_CODE -> GratuityRequestType.Total(version, cents)
                GratuityRequestType.Extra.HEX_CODE -> GratuityRequestType.Extra(version, cents)
                GratuityRequestType.Percent.HEX_CODE -> {
                    val defaults = json.optJSONArray(KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES)?.ints()
                    // Storage receives the backend defaults and its answer wins. If both are null,
                    // the type has no percentages.
                    GratuityRequestType.Percent(storage.getTippingPercentages(model, userId, defaults) ?: defaults.orEmpty(), version, cents)
                }
                else -> null
            }
        }

        /**
         * getInt throws JSONException for an element that is not an integer.
         */
        private fun JSONArray.ints() = (0 until length()).map { getInt(it) }
    }
}
