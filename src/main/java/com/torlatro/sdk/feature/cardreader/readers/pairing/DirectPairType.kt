/*
 * Lists three kinds of direct pairing as a public enum.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

enum class DirectPairType {
    QRC,
    NFC,
    USB
}
