/*
 * Reads optional JSON fields as nullables by passing sentinel fallbacks that map back to null; a
 * stored value equal to a sentinel also reads as null.
 */
package com.torlatro.sdk.feature.qrc.util

import org.json.JSONObject

private const val JSON_OBJECT_EXT_EMPTY_STRING = "JSON_OBJECT_EXT_EMPTY_STRING"

internal fun JSONObject.getStringOrNull(key: String): String? =
    optString(key, JSON_OBJECT_EXT_EMPTY_STRING)
        .let { if (it === JSON_OBJECT_EXT_EMPTY_STRING) null else it }

internal fun JSONObject.getLongOrNull(key: String): Long? =
    optLong(key, Long.MIN_VALUE)
        .let { if (it == Long.MIN_VALUE) null else it }

internal fun JSONObject.getDoubleOrNull(key: String): Double? =
    optDouble(key, Double.MIN_VALUE)
        .let { if (it == Double.MIN_VALUE) null else it }
