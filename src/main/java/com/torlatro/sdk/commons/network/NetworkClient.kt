package com.torlatro.sdk.commons.network

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** One conversation with a backend endpoint: each request is posted and its JSON reply returned. */
fun interface NetworkClient {
    @Throws(IOException::class, JSONException::class)
    fun post(request: JSONObject): JSONObject
}
