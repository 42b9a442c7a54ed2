/*
 * Builds the JSON body for an ecosystem event. The constructor supplies the three required fields.
 * The mutable properties are optional extras that a caller assigns before calling toJson. toJson
 * writes each non-null value in a fixed order. Key-value lists go through KeyValue.toJsonArray,
 * and eventData writes its own nested object, so all of them share one JsonWriter.
 */
package com.valrefen.network.ama.models.requests

import android.util.JsonWriter

import com.valrefen.network.ama.models.EventData
import com.valrefen.network.ama.models.KeyValue

import java.io.IOException
import java.io.StringWriter

data class EcosystemEventRequest(
    val eventTypeId: Int,
    val registrationId: String,
    val generateDateUtc: String
): EventRequest() {
    /**
     * These properties sit outside the primary constructor, so the data class equals, hashCode and
     * copy ignore them. A copy starts with all four set to null.
     */
    var deviceIdentifier: String? = null
    var applicationData: List<KeyValue>? = null
    var machineData: List<KeyValue>? = null
    var eventData: EventData? = null

    @Throws(IOException::class)
    override fun toJson(): String {
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)

        jsonWriter.beginObject()

        // Required fields
        jsonWriter.name("eventTypeId").value(eventTypeId)
        jsonWriter.name("registrationId").value(registrationId)
        jsonWriter.name("generateDateUtc").value(generateDateUtc)

        // Optional fields
        applicationName?.let { jsonWriter.name("applicationName").value(it) }
        aggregateName?.let { jsonWriter.name("aggregateName").value(it) }
        deviceIdentifier?.let { jsonWriter.name("deviceIdentifier").value(it) }
        // The array is written straight after its name on the same writer, so toJsonArray must
        // emit exactly one JSON value.
        applicationData?.let {
            jsonWriter.name("applicationData")
            KeyValue.toJsonArray(jsonWriter, it)
        }
        machineData?.let {
            jsonWriter.name("machineData")
            KeyValue.toJsonArray(jsonWriter, it)
        }
        responseText?.let { jsonWriter.name("responseText").value(it) }
        // addJsonObject writes the nested object that belongs to the eventData name written just
        // before it.
        eventData?.let {
            jsonWriter.name("eventData")
            it.addJsonObject(jsonWriter)
        }

        jsonWriter.endObject()
        return stringWriter.toString()
    }
}
