/*
 * Looks up a screen's text in the DisplayControlScreensText resource bundle for the given locale,
 * using the enum constant's name as the key.
 */
package com.valrefen.rua.data

import java.util.ResourceBundle

internal class DisplayControlScreensText(locale: SupportedLocale) {
    private val res = ResourceBundle.getBundle("DisplayControlScreensText", locale.locale)

    fun getLocalizedText(screen: DisplayControlScreens): String = res.getString(screen.name)
}
