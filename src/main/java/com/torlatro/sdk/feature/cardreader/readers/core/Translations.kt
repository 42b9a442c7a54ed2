package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Texts from string resources, in the device's or the merchant account's locale; "%@" in a text
 * takes the next argument.
 */
interface Translations {

    enum class LocaleSource { Device, Account }

    fun translate(source: LocaleSource, id: Int, vararg args: Any): String

    fun translate(source: LocaleSource, key: String, vararg args: Any): String
}
