package com.valrefen.fcc.config

import com.valrefen.logger.Logger
import java.io.File

/**
 * A file-based configuration: the stored file is parsed by convert and the result cached.
 */
internal abstract class AbstractFileBasedFccConfigImpl<T>(
    private val atomicFileManager: AtomicConfigFileManager,
    protected val configType: FccConfigType,
    private val name: String,
    private val logger: Logger
) : FileBasedFccConfig<T> {

    protected var value: T? = null

    abstract fun convert(file: File): T?

    override fun get(): T? {
        return value ?: run {
            var result: T? = null
            atomicFileManager.operateOnFile(configType, object : FileOp {
                override fun execute(file: File) {
                    result = convert(file)
                }
            }, logger)
            result?.also { value = it }
        }
    }

    override fun exists(): Boolean {
        return atomicFileManager.exists(configType)
    }

    override fun clearCachedValues() {
        value = null
    }

    override fun updateFromFile(file: File): T? {
        val result = convert(file) ?: return null
        // Held from the temp file to the swap, so no read removes the temp file or its marker.
        synchronized(configType) {
            val tempFile = atomicFileManager.getTempWriteFile(configType)
            file.copyTo(tempFile, overwrite = true)
            atomicFileManager.swapConfig(configType, tempFile)
        }
        value = result
        logger.d("$name has been updated in FccConfigManager")
        return result
    }
}
