/*
 * Each constant's name is written as an XML element name by the merchant serializer.
 */
package com.valrefen.fcc

internal enum class Tags {
    merchants,
    apple,
    id,
    url,
    encryptedFlag,
    google,
    location,
    terminal,
    merchant,
    language,
    category,
    filter
}
