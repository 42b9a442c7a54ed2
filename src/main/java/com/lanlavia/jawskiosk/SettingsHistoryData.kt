/*
 * Holds one settings history record as mutable fields and converts it to and from an org.json
 * JSONObject using the same key names. getJsonObject builds a new object from the current fields,
 * and getSettingsHistoryData overwrites every field of the receiver from a parsed object, so the
 * two form a round trip, except that absent values come back as defaults.
 */
package com.lanlavia.jawskiosk

import org.json.JSONObject

data class SettingsHistoryData (
    var id: Int = 0 ,
    var  versionName: String? = null,
    var  date: String? = null,
    var  fileMedium: String? = null,
    var  fileSize: String? = null,
    var  versionDetails: String? = null,
    var  comment: String? = null,
    var fileName: String? = null,
    var exportType: String? = null,
    var importType: String? = null,
    var importStatus: Int = 0,
    var importLogInfo: String? = null,
    var serviceStatus: String? = null,
    var sessionStatus: String? = null,
    var settingsFileId: String? = null,
    var settingsTag: String? = null
  ) {

    fun getJsonObject(): JSONObject {
        // Null String fields are dropped, since JSONObject.put with a null value removes the key;
        // reading such output back yields "NA" for them, while id and importStatus are always
        // written.
        var jsonObj = JSONObject()
        jsonObj.put("id", id)
        jsonObj.put("versionName", versionName)
        jsonObj.put("date", date)
        jsonObj.put("fileMedium", fileMedium)
        jsonObj.put("fileSize", fileSize)
        jsonObj.put("versionDetails", versionDetails)
        jsonObj.put("comment", comment)
        jsonObj.put("fileName", fileName)
        jsonObj.put("exportType", exportType)
        jsonObj.put("importType", importType)
        jsonObj.put("importStatus", importStatus)
        jsonObj.put("importLogInfo", importLogInfo)
        jsonObj.put("serviceStatus", serviceStatus)
        jsonObj.put("sessionStatus", sessionStatus)
        jsonObj.put("settingsFileId", settingsFileId)
        jsonObj.put("settingsTag", settingsTag)

        return jsonObj
    }

    // Fills this instance from the JSON object; missing keys become -1 or "NA".
    // sessionStatus is read the same way.
    fun getSettingsHistoryData(jsonObject: JSONObject): SettingsHistoryData {

        // Overwrites the receiver in place rather than building a new object, so any earlier
        // values are lost; for example input {"id":7} leaves id 7, importStatus -1 and every
        // String field "NA".
        id = jsonObject.optInt("id", -1)
        versionName = jsonObject.optString("versionName", "NA")
        date = jsonObject.optString("date", "NA")
        fileMedium = jsonObject.optString("fileMedium", "NA")
        fileSize = jsonObject.optString("fileSize", "NA")
        versionDetails = jsonObject.optString("versionDetails", "NA")
        comment = jsonObject.optString("comment", "NA")
        fileName = jsonObject.optString("fileName", "NA")
        exportType = jsonObject.optString("exportType", "NA")
        importType = jsonObject.optString("importType", "NA")
        importStatus = jsonObject.optInt("importStatus", -1)
        importLogInfo = jsonObject.optString("importLogInfo", "NA")
        serviceStatus = jsonObject.optString("serviceStatus", "NA")
        sessionStatus = jsonObject.optString("sessionStatus", "NA")
        settingsFileId = jsonObject.optString("settingsFileId", "NA")
        settingsTag= jsonObject.optString("settingsTag", "NA")

        // Returns the same instance, letting callers chain on a fresh SettingsHistoryData().
        return this
    }
    }
