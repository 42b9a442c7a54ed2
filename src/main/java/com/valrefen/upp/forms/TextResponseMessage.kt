/*
 * Immutable pair of a success flag and an input string, compared by value.
 */
package com.valrefen.upp.forms

data class TextResponseMessage(
    val success: Boolean,
    val input: String,

)
