package com.valrefen.fcc.config

import java.io.File

/**
 * A configuration kept as a downloaded data file (BIN map, DCC BIN ranges) rather than as XML.
 */
interface FileBasedFccConfig<T> {
    fun get(): T?

    fun exists(): Boolean

    fun clearCachedValues()

    /**
     * Parses the file and, when it parses, stores it as the new configuration.
     *
     * @return the parsed configuration, or null when the file does not parse and the old one stays
     */
    fun updateFromFile(file: File): T?
}
