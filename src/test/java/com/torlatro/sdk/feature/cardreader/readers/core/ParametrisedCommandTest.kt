/*
 * Shows how a parsed command template becomes bytes: hex around bracketed placeholders, each
 * filled through builder().param at the width its FIXED_LENGTH gives, and an unfilled one making
 * build throw IOException. A serialize and deserialize round trip keeps the template, its checksum
 * flag and a null context.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class ParametrisedCommandTest {

    /**
     * FIXED_LENGTH counts hex digits: AMOUNT's 6 gives three bytes and CODE's 4 gives two; the
     * lower-case "0b" is read as 0x0B.
     */
    private val command = ParametrisedCommandImpl.parse(
        JSONObject(
            """{"HEX":"A0[AMOUNT]0b[CODE]FF","HAS_CHECKSUM":true,
               "PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":6},"CODE":{"FIXED_LENGTH":4}}}"""
        )
    )

    @Test
    fun placeholdersAreFilledBigEndianAndPackedDecimal() {
        val bytes = command.builder()
            .param("AMOUNT", 0x1234)
            .param("CODE", NumericSequenceImpl(1234))
            .build()

        // 0x1234 as an Int fills three bytes big-endian, 00 12 34; NumericSequenceImpl(1234) packs
        // two decimal digits per byte, 12 34. HAS_CHECKSUM adds no byte to build's output here.
        assertArrayEquals(bytes(0xA0, 0x00, 0x12, 0x34, 0x0B, 0x12, 0x34, 0xFF), bytes)
    }

    @Test(expected = IOException::class)
    fun unassignedPlaceholderFails() {
        command.builder().param("AMOUNT", 1).build()
    }

    @Test
    fun storedCommandsReadBackTheSame() {
        val named = NamedCommandImpl(listOf(command), null)
        val out = ByteArrayOutputStream()
        named.serialize(DataOutputStream(out))

        val read = NamedCommandImpl.deserialize(DataInputStream(ByteArrayInputStream(out.toByteArray())))

        assertEquals(null, read.context)
        assertEquals(true, read.commands.single().hasChecksum)
        // The template read back fills the same way: 7 becomes 00 00 07 and 42 becomes 00 42.
        assertArrayEquals(
            bytes(0xA0, 0x00, 0x00, 0x07, 0x0B, 0x00, 0x42, 0xFF),
            read.commands.single().builder().param("AMOUNT", 7).param("CODE", NumericSequenceImpl(42)).build(),
        )
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
