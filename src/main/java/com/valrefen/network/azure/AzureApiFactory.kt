package com.valrefen.network.azure

import com.valrefen.logger.Logger
import com.valrefen.network.azure.interfaces.AzureApi

/**
 * Provides factory functions for the default implementation of [AzureApi]
 *
 */
class AzureApiFactory {
    /**
     * Java can call AzureApiFactory.create directly, but it must pass both arguments because the
     * Kotlin default is not exposed to Java.
     */
    companion object {
        /**
         * Creates a [AzureApi] object with the provided logger
         *
         * @param logger A [Logger] instance to use for logging, passed to the [AzureApi]
         * @param debugLogging A debug flag to set logging verbosity
         * @return Instance of [AzureApi] implementation
         */
        @JvmStatic
        fun create(logger: Logger, debugLogging: Boolean = false): AzureApi = AzureApiImpl(logger, debugLogging)
    }
}
