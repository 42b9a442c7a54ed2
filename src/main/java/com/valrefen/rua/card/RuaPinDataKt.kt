/*
 * Validity checks for PIN data: a block or KSN counts only if non-null, non-empty and unequal to
 * its fixed default.
 */
@file:JvmName("RuaPinDataKt")

package com.valrefen.rua.card

private const val EMPTY_KSN_DEFAULT: String = "00000000000000000000"
private const val EMPTY_BLOCK_DEFAULT: String = "0000000000000000"

fun String?.isValidBlock(): Boolean {
    return this != null && isNotEmpty() && this != EMPTY_BLOCK_DEFAULT
}

fun String?.isValidKSN(): Boolean {
    return this != null && isNotEmpty() && this != EMPTY_KSN_DEFAULT
}
