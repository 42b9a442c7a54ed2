package com.valrefen.fcc.config

import com.valrefen.logger.Logger

import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringWriter

import org.simpleframework.xml.convert.Registry
import org.simpleframework.xml.convert.RegistryStrategy
import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.strategy.Strategy
import org.simpleframework.xml.stream.Format

internal class XmlConfigSerializer(
    private val fileManager: AtomicConfigFileManager,
    private val log: Logger,
    private val bindings: Map<Class<*>, Class<*>> = emptyMap()
) {

    /**
     * A failed binding aborts construction, and Format(4) indents the written XML by four spaces.
     */
    private val serializer: Persister = run {
        val registry = Registry()
        try {
            for ((key, value) in bindings) {
                registry.bind(key, value)
            }
        } catch (e: Exception) {
            throw RuntimeException("Cannot bind serialization/deserialization classes to XML converter!", e)
        }
        val strategy: Strategy = RegistryStrategy(registry)
        Persister(strategy, Format(4))
    }

    /**
     * Returns null when there are no stored bytes or the XML cannot be read; the error is logged,
     * not thrown.
     */
    operator fun <T> get(configType: FccConfigType, clazz: Class<T>): T? {
        val bytes = fileManager.getBytes(configType) ?: return null

        return try {
            bytes.inputStream().use { inputStream ->
                InputStreamReader(inputStream).use { reader ->
                    serializer.read(clazz, reader)
                }
            }
        } catch (e: Exception) {
            log.e("Failed to deserialize config!", e)
            null
        }
    }

    @Throws(Exception::class)
    fun <T> save(config: T, configType: FccConfigType) {
        val stringWriter = StringWriter()
        // Serializing to memory first means a serialization error throws before any file is
        // touched, while file errors below are logged and rethrown.
        serializer.write(config, stringWriter)
        val xmlString = stringWriter.toString()

        try {
            // The type's lock is held from the temp file to the swap, so no read removes the temp
            // file or its marker while it is being written.
            synchronized(configType) {
                val tempFile = fileManager.getTempWriteFile(configType)
                FileOutputStream(tempFile).use { fileOutputStream ->
                    fileOutputStream.write(xmlString.toByteArray())
                    // Syncs file data so that if the file is swapped there is a guarantee the latest data is on disk
                    fileOutputStream.flush()
                    fileOutputStream.fd.sync()
                }
                // The live file is replaced only after the temp file is fully written and synced.
                fileManager.swapConfig(configType, tempFile)
            }
        } catch (e: Exception) {
            log.e("Failed to save config!", e)
            throw e
        }
    }
}
