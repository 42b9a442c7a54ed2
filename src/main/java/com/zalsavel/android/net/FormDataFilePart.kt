/*
 * Describes a file part of a multipart form, created only through its builder. build throws
 * IllegalArgumentException if name or file is unset, uses the file's own name when fileName is
 * null, and defaults the content type to APPLICATION_OCTET_STREAM.
 */
package com.zalsavel.android.net

import java.io.File

class FormDataFilePart private constructor(
  val name: String,
  val file: File,
  val fileName: String,
  val contentType: ContentType
) {
  @RequestDsl
  class Builder {
    var file: File? = null
    var fileName: String? = null
    var name: String? = null
    var contentType = ContentType.APPLICATION_OCTET_STREAM

    fun build(): FormDataFilePart {
      return FormDataFilePart(
        requireNotNull(name),
        requireNotNull(file),
        fileName ?: requireNotNull(file).name,
        contentType
      )
    }
  }
}
