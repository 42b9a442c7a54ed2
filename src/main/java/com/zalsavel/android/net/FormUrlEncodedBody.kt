/*
 * Builds an application/x-www-form-urlencoded request body by collecting fields through the field
 * DSL and serializing them into an in-memory byte stream.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.InputStream

class FormUrlEncodedBody private constructor(
  override val inputStream: InputStream,
  override val contentType: ContentType,
  override val contentLength: Long
) : RequestBody {
  @RequestDsl
  class Builder : RequestBody.Builder {
    private val fields = mutableMapOf<String, Any>()

    fun field(block: Field.Builder.() -> Unit): FormUrlEncodedBody.Builder {
      Field.Builder().apply(block).build().let {
        // A repeated name replaces the earlier value but keeps its original position, since
        // mutableMapOf keeps insertion order.
        fields[it.name] = it.value
      }

      return this
    }

    override fun build(): FormUrlEncodedBody {
      // Keys and values are joined as they are because Field.Builder has already encoded them; for
      // example, a=1 and b=2 give "a=1&b=2", and contentLength counts bytes rather than
      // characters.
      return fields.entries.joinToString(separator = "&") { "${it.key}=${it.value}" }
        .toByteArray()
        .let {
          FormUrlEncodedBody(
            ByteArrayInputStream(it),
            ContentType.FORM_URL_ENCODED,
            it.size.toLong()
          )
        }
    }
  }
}
