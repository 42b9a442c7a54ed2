/*
 * Serialises a command event into a single JSON object string. The three constructor fields are
 * always written. The optional base fields are written only when they are non-null, so absent
 * values are left out rather than written as JSON null.
 */
package com.valrefen.network.ama.models.requests

import android.util.JsonWriter

import java.io.StringWriter

/**
 * Example output: {"eventTypeId":3,"registrationId":"r1","generateDateUtc":"t"} when every
 * optional base field is null.
 */
data class CommandEventRequest(
    val eventTypeId: Int,
    val registrationId: String,
    val generateDateUtc: String
): EventRequest() {
    override fun toJson(): String {
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)

        jsonWriter.beginObject()

        // Required fields
        jsonWriter.name("eventTypeId").value(eventTypeId)
        jsonWriter.name("registrationId").value(registrationId)
        jsonWriter.name("generateDateUtc").value(generateDateUtc)

        // Optional base fields
        applicationName?.let { jsonWriter.name("applicationName").value(it) }
        aggregateName?.let { jsonWriter.name("aggregateName").value(it) }
        responseText?.let { jsonWriter.name("responseText").value(it) }

        jsonWriter.endObject()
        return stringWriter.toString()
    }
}
