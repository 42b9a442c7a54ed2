/*
 * Sends one background analytics event under CardReader / PaymentConfiguration for each
 * configuration load: Loaded, or Failed with its reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

/** Reports each load of the payment configuration from the backend. */
internal class PaymentConfigurationAnalyticsReporter(private val analytics: Analytics) {

    fun onLoaded() = dispatch("Loaded", JSONObject())

    /**
     * The reason is the text that PaymentConfigurationManagerImpl builds, for example "HTTP 500"
     * or an exception's class name.
     */
    fun onFailed(reason: String) = dispatch("Failed", JSONObject().put("reason", reason))

    private fun dispatch(action: String, meta: JSONObject) =
        analytics.dispatch(Gdp.Event("CardReader", "PaymentConfiguration", "Background", action, meta))
}
