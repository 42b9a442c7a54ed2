package com.valrefen.fcc.config

import java.io.File

/**
 * An operation on a stored configuration file, run while the file is locked read-only.
 */
interface FileOp {
    @Throws(Exception::class)
    fun execute(file: File)
}
