package com.valrefen.fcc.config

import com.valrefen.logger.Logger

/**
 * An XML configuration whose objects need the logger, which is not stored: it is handed to each
 * object read from the file; the default gets it when generated.
 */
class XmlConfigWithLogger<T> internal constructor(
    atomicFileManager: AtomicConfigFileManager,
    serializer: XmlConfigSerializer,
    configType: FccConfigType,
    classType: Class<T>,
    logger: Logger,
    private val setLogger: T.() -> Unit,
    generateDefault: () -> T
) : XmlConfigWithDefault<T>(atomicFileManager, serializer, configType, classType, logger, generateDefault) {

    override fun get(): T? {
        val cached = value
        return cached ?: super.get()?.also { if (value != null) it.setLogger() }
    }
}
