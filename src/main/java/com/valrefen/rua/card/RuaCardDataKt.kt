/*
 * POS entry mode value that getEntryMode maps to "rfid".
 */
@file:JvmName("RuaCardDataKt")

package com.valrefen.rua.card

internal const val RFID: String =
    "91"
