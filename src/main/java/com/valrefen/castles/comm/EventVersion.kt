/*
 * Lists event versions paired with their integer number; only One, numbered 1, exists.
 */
package com.valrefen.castles.comm

enum class EventVersion(val versionNumber: Int) {
    One(1)
}
