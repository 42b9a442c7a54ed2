package com.torlatro.sdk.commons

import java.security.SecureRandom
import java.util.UUID

/**
 * Makes time-based (version 1) UUIDs: 100 ns intervals since the Gregorian reform, a clock sequence
 * and a random node id (multicast bit set, as for a node that is no network card).
 */
object UUIDFactory {
    private const val GREGORIAN_OFFSET = 0x01B21DD213814000L
    private val random = SecureRandom()
    private val node = (random.nextLong() and 0xFFFFFFFFFFFFL) or 0x010000000000L
    private val clockSequence = random.nextInt(0x4000).toLong()
    private var lastTimestamp = 0L

    /** Each call gives a later timestamp than the one before, so two UUIDs never match. */
    @JvmStatic
    @Synchronized
    fun createUUID1(): UUID {
        var timestamp = System.currentTimeMillis() * 10_000 + GREGORIAN_OFFSET
        if (timestamp <= lastTimestamp) timestamp = lastTimestamp + 1
        lastTimestamp = timestamp
        val mostSigBits = (timestamp shl 32) or
            ((timestamp and 0xFFFF00000000L) ushr 16) or
            0x1000L or
            ((timestamp ushr 48) and 0x0FFFL)
        val leastSigBits = (0x8000L or clockSequence) shl 48 or node
        return UUID(mostSigBits, leastSigBits)
    }
}
