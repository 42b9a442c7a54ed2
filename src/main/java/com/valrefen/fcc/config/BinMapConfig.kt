/*
 * Supplies the BIN_DATA BinMap, parsing stored text with the platform default charset. get returns
 * the held value if there is one. Otherwise it parses the bytes recovered by the file manager, and
 * if that fails it falls back to the bundled raw resource, storing whichever succeeds in value.
 * convert parses a given file and returns null on any parse error.
 */
package com.valrefen.fcc.config

import com.valrefen.binmap.BinMap
import com.valrefen.binmap.BinMapParser
import com.valrefen.logger.Logger
import java.io.File
import java.nio.charset.Charset

internal class BinMapConfig(
    private val atomicFileManager: AtomicConfigFileManager,
    private val log: Logger
) : AbstractFileBasedFccConfigImpl<BinMap>(
    atomicFileManager,
    FccConfigType.BIN_DATA,
    BinMap::class.java.simpleName,
    log
) {
    override fun convert(file: File): BinMap? {
        return try {
            BinMapParser.parse(file.readText(charset = Charset.defaultCharset())).also {
                log.d("Parsed BinMap config from file.")
            }
        } catch (exception: Exception) {
            log.w("Failed to parse BinMap config from file. Will not update.", exception)
            null
        }
    }

    override fun get(): BinMap? {
        if (value != null) {
            return value!!
        }
        atomicFileManager.getBytes(FccConfigType.BIN_DATA)?.let {
            try {
                value = BinMapParser.parse(String(it, charset = Charset.defaultCharset()))
                return value!!
            } catch (e : Exception) {
                log.e("Failed to parse cached BinMap file. Reverting to default.", e)
            }
        }
        value = getDefaultBinMap()
        return value!!
    }

    private fun getDefaultBinMap(): BinMap  {
        // Requires defaultResourceId to be non-null for this type; a parse error here isn't
        // caught, unlike on the stored-file path.
        val rawResource = atomicFileManager.context.resources.openRawResource(configType.defaultResourceId!!)
        val bytes = rawResource.use { it.readBytes() }
        return BinMapParser.parse(String(bytes, charset = Charset.defaultCharset()))
    }

    /**
     * Always true because get can fall back to the raw resource.
     */
    override fun exists(): Boolean {
        return true
    }
}
