package com.valrefen.network.ama.models

/**
 * Ecosystem Event Enumeration for AMA
 */
enum class EcosystemEvent(val value: Int) {
    /**
     * Code 0 is also the fallback for any unmapped value.
     */
    Unknown(0),
    /**
     * Service Start - The AMA service has started
     */
    ServiceStart(1),
    /**
     * Service Stop - The AMA service has stopped
     */
    ServiceStop(2),
    /**
     * A device was attached to AMA
     */
    DeviceAttach(3),
    /**
     * A device was removed from AMA
     */
    DeviceDetach(4),
    /**
     * A PAL package succeeded
     */
    PalPackageSuccess(5),
    /**
     * A PAL package failed
     */
    PalPackageFailure(6),
    /**
     * The PAL validation failed
     */
    PalValidationFailure(7),
    /**
     * Register a new app
     */
    RegisterNewApp(8),
    /**
     * The app version changed
     */
    AppVersionChanged(9),
    /**
     * Reactivate the app
     */
    ReactivateApp(10);

    companion object {
        /**
         * Maps a numeric value to an ecosystem event
         *
         * @param value the numeric event value
         * @return the matching event, or [Unknown] if none matches
         */
        @JvmStatic
        fun getEcosystemEvent(value: Int): EcosystemEvent {
            // Codes with no matching entry, such as negative or newer values, map to Unknown
            // instead of throwing.
            return entries.find { value == it.value } ?: Unknown
        }
    }
}
