/*
 * Maps a completed payment's JSON into a data class.
 */
package com.torlatro.sdk.feature.qrc.model

import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import org.json.JSONObject

/**
 * A QR payment the backend completed.
 */
data class QrcPayment(val uuid: String, val amount: Long, val currency: String?)

/**
 * Missing uuid or amount throws JSONException.
 */
internal fun JSONObject.toQrcPayment(): QrcPayment =
    QrcPayment(getString("uuid"), getLong("amount"), getStringOrNull("currency"))
