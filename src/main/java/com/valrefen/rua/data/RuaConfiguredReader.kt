/*
 * Enumerates the three reader interfaces a configuration can name.
 */
package com.valrefen.rua.data

enum class RuaConfiguredReader {
    CONTACT,
    CONTACTLESS,
    SWIPE
}
