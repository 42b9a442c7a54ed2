/*
 * Adapts MultiPart to RequestBody. The FormData and Related builders forward each block-based part
 * to a wrapped MultiPart.Builder, and build finishes that builder and copies its stream, length
 * and media type into a MultiPartBody.
 */
package com.zalsavel.android.net

import java.io.InputStream

class MultiPartBody private constructor(
    override val inputStream: InputStream,
    override val contentType: ContentType,
    override val contentLength: Long
) : RequestBody {
    @RequestDsl
    sealed class Builder<TBuilder : MultiPart.Builder> private constructor(val multiPartBuilder: TBuilder) : RequestBody.Builder {
        /**
         * The closing delimiter is written here, when multiPartBuilder.build runs. mediaType,
         * boundary included, becomes a ContentType with null as its second argument.
         */
        override fun build() = with(multiPartBuilder.build()) {
            MultiPartBody(inputStream, ContentType(mediaType, null), contentLength)
        }

        class FormData : Builder<MultiPart.Builder.FormData>(MultiPart.Builder.FormData()) {
            /**
             * Only the block-based overloads are exposed, and each returns this so calls chain.
             */
            fun field(block: FormDataFieldPart.Builder.() -> Unit): FormData {
                multiPartBuilder.field(block)
                return this
            }

            fun file(block: FormDataFilePart.Builder.() -> Unit): FormData {
                multiPartBuilder.file(block)
                return this
            }
        }

        class Related : Builder<MultiPart.Builder.Related>(MultiPart.Builder.Related()) {
            fun part(block: RelatedPart.Builder.() -> Unit): Related {
                multiPartBuilder.part(block)
                return this
            }

            fun file(block: RelatedFilePart.Builder.() -> Unit): Related {
                multiPartBuilder.file(block)
                return this
            }
        }
    }
}
