package com.valrefen.poi.ui.sdk

import java.util.Locale

enum class SupportedLocale(val code: String, val locale: Locale) {
  ENGLISH("en", Locale.ENGLISH),
  FRENCH("fr", Locale.FRENCH),
  SPANISH("es", Locale("es")),
  ITALIAN("it", Locale("it"));

  companion object {
    /**
     * Lookup is by exact lowercase code, so "EN" matches nothing, while "xxfr" yields FRENCH via
     * its second chunk.
     */
    private val CODE_MAP = entries.associateBy { it.code }

    /**
     * a function that maps the given language string to a supported locale.
     * @param[language]: language string, possibly null or empty; checked in chunks of two characters.
     * @param[default]: Default supported locale.
     * @return If there is a matching locale for the given string, it returns it; otherwise, the default value.
     */
    fun getLocaleFromList(language: String?, default: SupportedLocale) =
      language?.takeIf(String::isNotEmpty)?.chunked(2)
        ?.map { CODE_MAP[it] }
        ?.firstOrNull { it != null }
        ?: default
  }
}
