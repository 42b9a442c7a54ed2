package com.valrefen.poilib

/**
 * A finished file write. resumeSecure: the device restarts into its secure firmware after this
 * write, as after a firmware update.
 */
class FileWriteResponse(val filename: String, resumeSecure: Boolean) {
    val isFirmware: Boolean = resumeSecure
}
