/*
 * Describes one voice with mutable fields. VoiceDataJsonConverter turns it into JSON and back, and
 * findVoiceQuality can set its quality from the voice name.
 */
package com.lanlavia.jawskiosk

import java.util.Date

data class VoiceData(
    var uuid: String? = null,
    var voiceName: String? = null,
    var languageCode: String? = null,
    var languageName: String? = null,
    var addedOn: Date? = null,
    var isDefaultVoice: Boolean = false,
    var isTutorVoice: Boolean = false,
    var obbVoiceName: String? = null,
    var isPreInstalled: Boolean = false,
    var isInstalled: Boolean = false,
    var voiceQuality: VoiceQuality = VoiceQuality.UNKNOWN,
    var tag: String? = null
)
