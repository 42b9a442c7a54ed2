package com.valrefen.network.ama.models

/**
 * Ecosystem event message
 */
data class EcosystemEventMessage(
    val ecosystemEvent: EcosystemEvent
) {
    /**
     * These fields sit outside the constructor, so data-class equals, hashCode and copy use only
     * ecosystemEvent.
     */
    var deviceId: String? = null
    var applicationAttributes: List<KeyValue>? = null
    var machineAttributes: List<KeyValue>? = null
    var responseText: String? = null
    var eventData: EventData? = null
    var aggregateName: String? = null

    companion object {
        /**
         * Creates an app version changed message
         *
         * @param newVersion: The new version that was detected
         */
        fun createAppVersionChangedMessage(newVersion: String): EcosystemEventMessage {
            // Only applicationAttributes is set; deviceId and the other fields stay null.
            return EcosystemEventMessage(EcosystemEvent.AppVersionChanged).apply {
                applicationAttributes = listOf(
                    KeyValue("ApplicationVersion", newVersion)
                )
            }
        }
    }
}
