package com.torlatro.sdk.feature.qrc.model

import org.json.JSONObject

/**
 * Where the merchant stands when a session is created or an organization is activated.
 */
data class QrcCoordinates(val latitude: Double, val longitude: Double)

internal fun QrcCoordinates.toJSONObject(): JSONObject = JSONObject()
    .put("latitude", latitude)
    .put("longitude", longitude)
