/*
 * A welcome message and its language, with a helper that writes the pair to a JSON object with two
 * keys and a helper that reads it back.
 */
package com.lanlavia.jawskiosk

import org.json.JSONObject

data class WelcomeMessageJsonData(
    val message: String,
    val language: String
) {
    companion object {
        fun WelcomeMessageJsonData.toJson() = JSONObject().apply {
            put("message", this@toJson.message)
            put("language", this@toJson.language)
        }

        /**
         * Missing keys become empty strings, so parsing never yields null fields.
         */
        fun fromJson(jsonObject: JSONObject) = WelcomeMessageJsonData(
            message = jsonObject.optString("message", ""),
            language = jsonObject.optString("language", "")
        )
    }
}
