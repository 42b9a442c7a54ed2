/*
 * Wraps a JSONArray of history entries, writing it into JSON and parsing it into
 * SettingsHistoryData items.
 */
package com.lanlavia.jawskiosk

import org.json.JSONArray
import org.json.JSONObject

data class SettingsHistoryDataList(
    var settingsHistoryList: JSONArray?=null

)
{
    fun getJson(jsonObj: JSONObject): JSONObject {
        jsonObj.put("settingsHistoryList",settingsHistoryList)
        return jsonObj
    }

    fun getSettingsHistoryDataList(jsonObj: JSONObject) : List<SettingsHistoryData>{
        var dataList = mutableListOf<SettingsHistoryData>()

        // getJSONArray throws JSONException when the key is absent or not an array, so a missing
        // list fails instead of returning empty.
        val jArry = jsonObj.getJSONArray("settingsHistoryList")
        for (i in 0 until jArry.length()) {
            val entryJson = jArry.getJSONObject(i)
            var entry = SettingsHistoryData()
            entry = entry.getSettingsHistoryData(entryJson)
            dataList.add(entry)
        }

        return dataList
    }
}
