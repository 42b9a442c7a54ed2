/*
 * Keeps the current display language and returns each user prompt in it. A language code counts
 * only if it appears in supportedLanguages. setLocale takes the first supported candidate, and
 * otherwise falls back to the constructor's default, which itself becomes EN when it is not
 * supported.
 */
package com.valrefen.ram

import java.util.Locale

class RamLanguage (
    defaultLanguage: String,
    private val supportedLanguages: List<String>
) {
    private enum class Language {
        EN,
        FR,
        DE
    }

    /**
     * Resolved once at construction, so later changes to the candidates never change the default.
     */
    private val defaultLanguage = getLanguage(defaultLanguage) ?: Language.EN
    private var language = this.defaultLanguage

    /**
     * Uppercase enum name, for example "FR".
     */
    val languageCode: String get() = language.name.uppercase(Locale.ROOT)

    /**
     * The list check is exact and case-sensitive and runs before lowercasing, so "FR" maps to FR
     * only if "FR" itself is listed. Any listed code other than fr or de, such as "es", maps to
     * EN.
     */
    private fun getLanguage(language: String): Language? {
        if (language !in supportedLanguages) return null
        return when (language.lowercase(Locale.getDefault())) {
            "fr" -> Language.FR
            "de" -> Language.DE
            else -> Language.EN
        }
    }

    /**
     * With supported ["en", "de"], setLocale("fr", "de") picks DE; no arguments, or no supported
     * ones, resets to the default.
     */
    fun setLocale(vararg languages: String) {
        for (language in languages) {
            val locale = getLanguage(language)
            if(locale != null) {
                this.language = locale
                return
            }
        }

        this.language = defaultLanguage
    }

    fun loading(): String {
        return when (language) {
            Language.EN -> "Loading..."
            Language.FR -> "FR_Loading..."
            Language.DE -> "DE_Loading..."
        }
    }

    /**
     * The filename is on the first line and progress on the second; percentDone is shown as given,
     * with no range limit.
     */
    fun fileWrite(filename: String, percentDone: Int): String {
        return when (language) {
            Language.EN -> "$filename\nProgress: $percentDone%"
            Language.FR -> "FR_${filename}\nProgress: $percentDone%"
            Language.DE -> "DE_${filename}\nProgress: $percentDone%"
        }
    }

    fun fileRead(filename: String): String {
        return when (language) {
            Language.EN -> "Reading...\n$filename"
            Language.FR -> "FR_Reading...\n$filename"
            Language.DE -> "DE_Reading...\n$filename"
        }
    }

    fun swipeCard(): String {
        return when (language) {
            Language.EN -> "Swipe Card"
            Language.FR -> "FR_Swipe Card"
            Language.DE -> "DE_Swipe Card"
        }
    }

    fun authorising(): String {
        return when (language) {
            Language.EN -> "Authorising..."
            Language.FR -> "FR_Authorising..."
            Language.DE -> "DE_Authorising..."
        }
    }

    fun approved(): String {
        return when (language) {
            Language.EN -> "Approved"
            Language.FR -> "FR_Approved"
            Language.DE -> "DE_Approved"
        }
    }

    fun notAuthorised(): String {
        return when (language) {
            Language.EN -> "Not Authorised"
            Language.FR -> "FR_Not Authorised"
            Language.DE -> "DE_Not Authorised"
        }
    }

    fun error(): String {
        return when (language) {
            Language.EN -> "Error"
            Language.FR -> "FR_Error"
            Language.DE -> "DE_Error"
        }
    }

    fun canceled(): String {
        return when (language) {
            Language.EN -> "Cancelled"
            Language.FR -> "FR_Cancelled"
            Language.DE -> "DE_Cancelled"
        }
    }

}
