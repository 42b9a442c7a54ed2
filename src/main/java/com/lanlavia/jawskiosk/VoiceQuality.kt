/*
 * Voice quality tiers, stored in JSON by constant name, so renaming breaks saved data.
 */
package com.lanlavia.jawskiosk

enum class VoiceQuality {
    COMPACT,
    PRO,
    HIGH,
    UNKNOWN;
}
