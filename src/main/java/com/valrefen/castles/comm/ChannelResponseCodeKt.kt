/*
 * Lifts a raw code into a SimpleResponseCode: zero becomes Success, and any other value, such as
 * -1, becomes Error with the given message.
 */
@file:JvmName("ChannelResponseCodeKt")

package com.valrefen.castles.comm

/**
 * Lift an Int to a [ChannelResponseCode.SimpleResponseCode].
 */
fun Int.liftToSimpleResponseCode(errorMessage: String): ChannelResponseCode.SimpleResponseCode {
    return if (this == 0) {
        ChannelResponseCode.SimpleResponseCode.Success(this)
    } else {
        ChannelResponseCode.SimpleResponseCode.Error(this, errorMessage)
    }
}
