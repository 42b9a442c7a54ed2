package com.torlatro.sdk.feature.qrc.model

import org.json.JSONObject

/**
 * Where the merchant stands when a session is created or an organization is activated; a location
 * without a fix has null parts.
 */
data class QrcCoordinates(val latitude: Double?, val longitude: Double?)

/** Null unless both parts are known, so that putOpt leaves it out of a body. */
internal fun QrcCoordinates.toJSONObject(): JSONObject? =
    if (latitude == null || longitude == null) null
    else JSONObject().put("latitude", latitude).put("longitude", longitude)
