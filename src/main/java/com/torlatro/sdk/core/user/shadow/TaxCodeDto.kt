/*
 * Serializable holder for an optional tax code and its label.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.Serializable

@Serializable
data class TaxCodeDto(
    val code: String? = null,
    val label: String? = null
)
