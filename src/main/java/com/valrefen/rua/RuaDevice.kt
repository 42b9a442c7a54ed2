/*
 * Wraps an SDK Device, together with its RuaConfig, Android context and logger, as a PoiDevice.
 * Each instance builds its properties once. All instances share one features object, and every
 * driver request creates a fresh driver.
 */
package com.valrefen.rua

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.roam.roamreaderunifiedapi.data.Device

/**
 * Representation of a RUA device
 */
internal class RuaDevice(
        val device: Device,
        val config: RuaConfig,
        val context: Context,
        val logger: Logger
) : PoiDevice {
    val props = RuaDeviceProperties(device)

    companion object {
        // Held in the companion object, so every RuaDevice returns the same features instance.
        private val FEATURES = RuaDeviceFeatures()
    }

    override fun getProperties(): PoiDeviceProperties {
        return props
    }

    override fun getFeatures(): PoiDeviceFeatures {
        return FEATURES
    }

    override fun getDeviceDriver(): PoiDeviceDriver {
        // Each call builds a new driver, and each driver starts its own state machine thread.
        // Callers should keep the driver instead of calling this repeatedly.
        return RuaDeviceDriver(config, this, logger, context.applicationContext)
    }
}
