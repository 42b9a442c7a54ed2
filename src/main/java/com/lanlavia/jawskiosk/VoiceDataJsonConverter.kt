/*
 * Converts lists of VoiceData to and from a JSON object that holds them in one array under a
 * single key. voiceDataListToJson maps each item through toJson, and voiceDataListFromJson parses
 * each element through fromJson. The two directions must use the same key names to round-trip.
 * Null fields are left out on write and read back as null. findVoiceQuality is separate: it sets
 * an item's quality from the suffix of its voice name.
 */
package com.lanlavia.jawskiosk

import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class VoiceDataJsonConverter {

    companion object {
        private const val VOICE_DATA_JSON_KEY = "voiceDataList"

        fun voiceDataListToJson(voiceDataList: List<VoiceData>) = JSONObject().apply {
            put(VOICE_DATA_JSON_KEY, voiceDataList.toJsonArray())
        }

        fun voiceDataListFromJson(jsonObject: JSONObject): List<VoiceData> {
            // A missing or non-array key gives an empty list rather than an error.
            val jsonArray = jsonObject.optJSONArray(VOICE_DATA_JSON_KEY) ?: JSONArray()
            return fromJsonArray(jsonArray)
        }

        private fun List<VoiceData>.toJsonArray(): JSONArray {
            val jsonArray = JSONArray()
            for (voiceData in this) {
                jsonArray.put(voiceData.toJson())
            }
            return jsonArray
        }

        private fun fromJsonArray(jsonArray: JSONArray): List<VoiceData> {
            val list = mutableListOf<VoiceData>()
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws a JSONException if an element is not an object, so one bad
                // element fails the whole list.
                val jsonObject = jsonArray.getJSONObject(i)
                list.add(fromJson(jsonObject))
            }
            return list
        }

        /**
         * The stored keys differ from the property names: isDefaultVoice is written as "isDefault"
         * and isTutorVoice as "isDefaultHint". Changing either breaks reading data that is already
         * saved. A null value passed to put removes the key, so null fields are omitted.
         */
        fun VoiceData.toJson() = JSONObject().apply {
            put("uuid", this@toJson.uuid)
            put("voiceName", this@toJson.voiceName)
            put("languageCode", this@toJson.languageCode)
            put("languageName", this@toJson.languageName)
            put("addedOn", this@toJson.addedOn?.time)
            put("isDefault", this@toJson.isDefaultVoice)
            put("isDefaultHint", this@toJson.isTutorVoice)
            put("obbVoiceName", this@toJson.obbVoiceName)
            put("isPreInstalled", this@toJson.isPreInstalled)
            put("isInstalled", this@toJson.isInstalled)
            put("voiceQuality", this@toJson.voiceQuality.name)
            put("tag", this@toJson.tag)
        }

        fun fromJson(jsonObject: JSONObject): VoiceData {
            val uuid = jsonObject.optString("uuid", null)
            val voiceName = jsonObject.optString("voiceName", null)
            val languageCode = jsonObject.optString("languageCode", null)
            val languageName = jsonObject.optString("languageName", null)
            // optLong returns 0 when the key is absent, so a missing date and an addedOn of
            // exactly epoch 0 both read back as null.
            val addedOn = jsonObject.optLong("addedOn").takeIf { it != 0L }?.let { Date(it) }
            val isDefaultVoice = jsonObject.optBoolean("isDefault", false)
            val isTutorVoice = jsonObject.optBoolean("isDefaultHint", false)
            val obbVoiceName = jsonObject.optString("obbVoiceName", null)
            val isPreInstalled = jsonObject.optBoolean("isPreInstalled", false)
            val isInstalled = jsonObject.optBoolean("isInstalled", false)
            val voiceQualityName = jsonObject.optString("voiceQuality", VoiceQuality.UNKNOWN.name)
            // valueOf throws IllegalArgumentException for any stored name that does not match a
            // constant exactly.
            val voiceQuality = VoiceQuality.valueOf(voiceQualityName)
            val tag = jsonObject.optString("tag", null)

            return VoiceData(uuid, voiceName, languageCode, languageName, addedOn, isDefaultVoice,
                isTutorVoice, obbVoiceName, isPreInstalled, isInstalled, voiceQuality, tag)

        }

        /**
         * Throws if voiceName is null. Only a name of exactly two space-separated words counts.
         * For example, "Ava compact" gives COMPACT and "Ava Max" gives UNKNOWN, while "Ava" or
         * "Ava Pro Max" returns early and leaves voiceQuality unchanged.
         */
        fun VoiceData.findVoiceQuality() {
            // Find voice quality
            val addonList = voiceName!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (addonList.size != 2) return // No addon

            voiceQuality = when (addonList[1].uppercase(Locale.getDefault())) {
                "COMPACT" -> VoiceQuality.COMPACT
                "PRO" -> VoiceQuality.PRO
                "HIGH" -> VoiceQuality.HIGH
                else -> VoiceQuality.UNKNOWN
            }
        }
    }
}
