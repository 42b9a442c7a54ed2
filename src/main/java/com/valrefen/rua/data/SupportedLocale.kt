/*
 * Lists offered locales, each wrapping a java.util.Locale; only English exists.
 */
package com.valrefen.rua.data

import java.util.Locale

enum class SupportedLocale( val locale: Locale ) {
    ENGLISH(Locale("en"))
}
