package com.lanlavia.jawskiosk.utils

import com.lanlavia.jawskiosk.ServiceConnector

/**
 * Common base of the Admin and Session clients: holds the connector they forward to and the
 * initialized flag that JAWSKiosk copies into both.
 */
abstract class BaseClient(protected val serviceConnector: ServiceConnector) {

    private var initialized = false

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    protected fun checkInitialized() {
        if (!initialized) throw IllegalStateException("JAWS Kiosk SDK is not initialized. Please call JAWSKiosk.initialize(applicationContext) before using JAWS Kiosk SDK")
    }

    /**
     * True when the connected service version is at least [requiredVersion].
     */
    protected fun isMethodSupported(requiredVersion: Int): Boolean {
        return serviceConnector.getJAWSServiceVersion() >= requiredVersion
    }
}
