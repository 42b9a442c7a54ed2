package com.torlatro.sdk.feature.cardreader.readers.storage

/**
 * The cipher of a paired reader's channel; output has the input's size.
 */
internal interface ChannelEncryption {
    fun encrypt(input: ByteArray, output: ByteArray)

    fun decrypt(input: ByteArray, output: ByteArray)
}
