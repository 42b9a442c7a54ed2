/*
 * Wraps a decoded user configuration response: a numeric result code, a message and the
 * UserConfigShadow payload.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so a response missing any of these keys still decodes.
 */
@Serializable
internal data class UserConfigJsonShadow(
    @SerialName("RESPONSE_CODE")
    val operationResultCode: Int? = null,
    @SerialName("RESPONSE_MESSAGE")
    val responseMessage: String? = null,
    @SerialName("PAYLOAD")
    val payload: UserConfigShadow? = null,
)
