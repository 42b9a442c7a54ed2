/*
 * Describes a text part of a multipart form, created only through its builder. build throws
 * IllegalArgumentException when name or value is unset, and the content type defaults to
 * TEXT_PLAIN_UTF_8.
 */
package com.zalsavel.android.net

class FormDataFieldPart private constructor(
  val name: String,
  val value: String,
  val contentType: ContentType
) {
  @RequestDsl
  class Builder {
    var name: String? = null
    var value: String? = null
    var contentType = ContentType.TEXT_PLAIN_UTF_8

    fun build(): FormDataFieldPart {
      return FormDataFieldPart(requireNotNull(name), requireNotNull(value), contentType)
    }
  }
}
