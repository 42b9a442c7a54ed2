/*
 * Creates the PoiDevice for Castles hardware, refusing any other device before features or a
 * driver are built. Properties feed the feature set, and the driver receives this device, the
 * application context and the config manager. The deprecated constructor wraps a plain
 * CastlesConfig in a file-backed manager and saves it before delegating.
 */
package com.valrefen.castles

import android.content.Context
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.io.CastlesFileManager
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceConnectionError

class CastlesDevice(
    logger: Logger,
    appContext: Context,
    configManager: CastlesConfigManager,
) : PoiDevice {
    /**
     * Declared before the property initializers, so the check runs first and nothing else is
     * created on unsupported hardware.
     */
    init {
        if (CastlesHelper.isCastlesDevice().not()) {
            throw PoiDeviceConnectionError(
                PoiDeviceConnectionError.Type.INVALID_DEVICE,
                "This device is not supported."
            )
        }
    }

    internal val properties = CastlesDeviceProperties()
    override fun getProperties() = properties
    internal val features = CastlesDeviceFeatures(properties)
    override fun getFeatures() = features
    private val deviceDriver =
        CastlesDeviceDriver(this, appContext.applicationContext, configManager, logger)
    override fun getDeviceDriver() = deviceDriver

    @Deprecated(
        message = "Please use CastlesConfigManager instead.",
        replaceWith = ReplaceWith(
            expression = "CastlesDevice(Logger, Context, CastlesConfigManager)",
        )
    )
    /**
     * The save in also runs while the delegation argument is evaluated, so the config is written
     * even if the device check then throws; the warning logs only after construction succeeds.
     */
    constructor(
        logger: Logger,
        appContext: Context,
        config: CastlesConfig
    ) : this(
        logger,
        appContext,
        CastlesConfigManager(CastlesFileManager(appContext, logger), logger)
            .also { it.save(config) }
    ) {
        logger.w("Using deprecated constructor for CastlesDevice. Please set your CastlesConfig via CastlesConfigManager instead.")
    }
}
