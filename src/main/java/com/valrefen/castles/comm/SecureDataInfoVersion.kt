package com.valrefen.castles.comm

/**
 * versionNumber carries the numeric version; Two is the only version defined.
 */
enum class SecureDataInfoVersion(val versionNumber: Int) {
    /** Castles Secure Data Info (Version 2) */
    Two(2)
}
