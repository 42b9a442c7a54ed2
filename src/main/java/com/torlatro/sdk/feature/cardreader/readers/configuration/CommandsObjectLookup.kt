/*
 * Pairs a command name with the JSON object stored under that name, throwing `JSONException` when
 * the key is missing or not an object.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import org.json.JSONObject

internal class CommandsObjectLookup(private val commandsObject: JSONObject) : (String) -> Pair<String, JSONObject> {
    override fun invoke(name: String): Pair<String, JSONObject> {
        return name to commandsObject.getJSONObject(name)
    }
}
