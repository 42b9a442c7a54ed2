/*
 * Wraps a java.io.File as a FileWrapper, wrapping children and listed entries the same way.
 */
package com.torlatro.sdk.io

import java.io.File

internal class FileWrapperImpl(val file: File) : FileWrapper {
    override val path = file.absolutePath

    override fun concat(child: String): FileWrapper = FileWrapperImpl(File(file, child))

    override fun delete() = file.run { if (exists()) delete() }

    /**
     * Returns an empty list when the file is missing, or when listing returns null, as for a
     * non-directory.
     */
    override fun listFiles(): List<FileWrapper> = if (!file.exists()) emptyList() else file.listFiles()?.map(::FileWrapperImpl).orEmpty()

    override fun makeDirs() = file.run { if (!exists()) mkdirs() }

    override val lastModified get() = file.lastModified()

    override val exists get() = file.exists()

    override fun toFile(): File = file
}
