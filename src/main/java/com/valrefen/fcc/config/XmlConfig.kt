/*
 * Caches one deserialized object per instance. get reads through the serializer only while the
 * cache is empty, and save caches the object only after the write succeeds.
 */
package com.valrefen.fcc.config

import com.valrefen.logger.Logger

open class XmlConfig<T> internal constructor(
    private val atomicFileManager: AtomicConfigFileManager,
    private val serializer: XmlConfigSerializer,
    private val configType: FccConfigType,
    private val classType: Class<T>,
    private val logger: Logger
) : FccConfig<T> {

    protected var value: T? = null

    override fun get(): T? {
        // A missing or unparseable file yields null, and null is not cached, so every later get
        // tries the read again.
        return value ?: serializer.get(configType, classType).also { value = it }
    }

    override fun exists(): Boolean {
        return atomicFileManager.exists(configType)
    }

    @Throws(Exception::class)
    override fun save(config: T) {
        serializer.save(config, configType)
        this.value = config

        logger.d("${classType.simpleName} has been updated in FccConfigManager")
    }

    override fun clearCachedValues() {
        value = null
    }
}
