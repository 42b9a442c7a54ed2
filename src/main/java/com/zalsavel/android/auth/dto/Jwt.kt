package com.zalsavel.android.auth.dto

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The claims of a decoded JSON Web Token (header.payload.signature, each part base64url).
 */
class Jwt(val claims: JsonObject) {

    /**
     * The granted OAuth scopes: the "scope" claim, either space-separated or an array.
     * Null when the token carries no scope claim.
     */
    val scopes: List<String>?
        get() = when (val scope = claims["scope"]) {
            is JsonPrimitive -> scope.content.split(' ').filter { it.isNotBlank() }
            is JsonArray -> scope.map { (it as JsonPrimitive).content }
            else -> null
        }
}

/**
 * Decodes this string as a JWT's payload; null when it is not a well-formed token.
 */
fun String.decodeAsJwtOrNull(): Jwt? = try {
    val payload = split('.')[1]
    val json = String(Base64.getUrlDecoder().decode(payload))
    Jwt(Json.parseToJsonElement(json).jsonObject)
} catch (e: Exception) {
    null
}
