package com.zalsavel.android.net

import java.io.InputStream

/** A request's body: its bytes, their media type and their count. */
interface RequestBody {
    val inputStream: InputStream
    val contentType: ContentType
    val contentLength: Long

    interface Builder {
        fun build(): RequestBody
    }
}
