package com.valrefen.fcc.config

import com.valrefen.logger.Logger

/**
 * An XML configuration that falls back to a generated default while none is stored.
 */
open class XmlConfigWithDefault<T> internal constructor(
    atomicFileManager: AtomicConfigFileManager,
    serializer: XmlConfigSerializer,
    configType: FccConfigType,
    classType: Class<T>,
    logger: Logger,
    private val generateDefault: () -> T
) : XmlConfig<T>(atomicFileManager, serializer, configType, classType, logger) {

    override fun get(): T? {
        return super.get() ?: generateDefault()
    }
}
