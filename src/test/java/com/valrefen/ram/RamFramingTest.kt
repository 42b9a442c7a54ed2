/*
 * Checks the RAM serial framing in both directions. RamOutputMessageHandler escapes, checksums and
 * frames a message, and a RamInputMessageHandler that is fed bytes directly reports ACKs, messages
 * and bad checksums through callbacks. The file also covers IP replies split by their length
 * prefix across reads, reading chip tags from fixed slots of a reply, and RamForm parsing.
 */
package com.valrefen.ram

import com.valrefen.logger.LogShim
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.card.RamTagHelper
import com.valrefen.ram.card.RamTagHelper.RamChipTag
import com.valrefen.ram.card.RamTagHelper.TagType
import com.valrefen.ram.comm.RamInputMessageCallbacks
import com.valrefen.ram.comm.RamInputMessageHandler
import com.valrefen.ram.comm.RamMessageDebugLogger
import com.valrefen.ram.comm.RamOutputMessageHandler
import com.valrefen.ram.forms.RamForm
import com.valrefen.ram.ip.IpRamInputMessageHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.SequenceInputStream

/**
 * The RAM serial framing both ways, the tag slots of a device reply, and a form file's lines.
 */
class RamFramingTest {
    /**
     * Every callback adds an entry here, so the assertions compare the handlers' reports in the
     * order they were made.
     */
    private val received = mutableListOf<String>()

    private val callbacks = object : RamInputMessageCallbacks {
        override fun handleAck() { received.add("ACK") }
        override fun handleNak() { received.add("NAK") }
        override fun handleInvalidChecksum() { received.add("BAD LRC") }
        override fun handleMessage(message: ByteArray) { received.add(Hex.encode(message)) }
        override fun handleError(e: Exception) { received.add("ERROR") }
    }

    /**
     * Has no real I/O: readIntoBuffer returns 0 and closing does nothing. feed copies the bytes to
     * the start of readBuffer and passes their count to handleBytes, so each feed must fit in
     * readBuffer.
     */
    private val reader = object : RamInputMessageHandler(RamMessageDebugLogger(true)) {
        override fun readIntoBuffer() = 0
        override fun closeInternal() {}
        fun feed(bytes: ByteArray) {
            bytes.copyInto(readBuffer)
            handleBytes(bytes.size)
        }
    }.apply { setCallbacks(callbacks) }

    @Test
    fun messageIsFramedWithEscapesAndLrcAndReadBack() {
        val out = ByteArrayOutputStream()
        RamOutputMessageHandler(out, RamMessageDebugLogger(false)).writeMessage(RamMessage.Display.Clear)
        // STX, length 00 07, odd sequence, FF 04 00 04 00, LRC 01, ETX; bytes 00-07 go as 07 and the byte + 20
        assertEquals("02072007 27FBFF0724072007240720072103".replace(" ", ""), Hex.encode(out.toByteArray()))

        // The leading 0x06 is reported as ACK. Removing the escapes from the frame (07 20 becomes
        // 00, 07 27 becomes 07, 07 24 becomes 04, 07 21 becomes 01) gives the bytes between STX
        // and ETX, which are reported as the message.
        reader.feed(byteArrayOf(0x06) + out.toByteArray())
        assertEquals(listOf("ACK", "0007FBFF0400040001"), received)

        // Byte 5 of the frame is the unescaped FB. Changing it to FA makes the LRC disagree with
        // the content, so the handler reports a bad checksum instead of a message.
        val corrupted = out.toByteArray().also { it[5] = 0xFA.toByte() }
        reader.feed(corrupted)
        assertEquals("BAD LRC", received.last())
    }

    @Test
    fun ipRepliesAreCutAtTheirLengthPrefix() {
        // Two replies and the start of a third come in one read, the rest of the third in the next.
        val ip = IpRamInputMessageHandler(SequenceInputStream(
            ByteArrayInputStream(Hex.decode("00020000" + "0003AA0000" + "0004BB")),
            ByteArrayInputStream(Hex.decode("CC0000"))), RamMessageDebugLogger(true))
        ip.setCallbacks(callbacks)
        // The first read holds "0002" then 0000 and "0003" then AA0000, which give two replies,
        // and keeps "0004BB" until the second read adds CC0000. The reported messages do not
        // include the length prefix.
        repeat(2) { ip.handleBytes(ip.readIntoBuffer()) }
        assertEquals(listOf("0000", "AA0000", "BBCC0000"), received)
    }

    @Test
    fun replyTagsAreReadFromTheirSlots() {
        val tags = ChipTagHolder()
        // After the leading byte, the 5F24 slot takes 3 bytes. The variable 4F slot takes a
        // two-byte length, here 7, and only that many bytes. The null-padded 50 slot takes its
        // full 16 bytes, and the last byte fills the 5F34 slot.
        val reply = Hex.decode("00" + "301231" + "0007A0000000031010" + "56495341" + "00".repeat(12) + "FF")
        RamTagHelper.getTags(tags, ImmutableByteBuffer.create(reply), listOf(
            RamChipTag(0x5F24, 3),
            RamChipTag(0x4F, 16, tagType = TagType.VARIABLE),
            RamChipTag(0x50, 16, tagType = TagType.NULL_PADDED, dataType = RamTagHelper.DataType.ASCII),
            RamChipTag(0x5F34, 1, tagType = TagType.F_IF_MISSING)
        ), LogShim(null))

        assertEquals("301231", Hex.encode(tags[0x5F24].value))
        assertEquals("A0000000031010", Hex.encode(tags[0x4F].value))
        // The ASCII slot is read as text with its trailing zero bytes removed.
        assertEquals("VISA", tags[0x50].textValue)
        // FF in an F_IF_MISSING slot leaves the tag absent from the holder.
        assertNull(tags[0x5F34])
    }

    @Test
    fun formKeepsEveryLineAfterItsTypeHeader() {
        // The header line in angle brackets is removed, and only the lines after it are kept.
        assertEquals(listOf("Title", "Row"), RamForm.parse("<MenuSelectionEnhanced>\r\nTitle\r\nRow").lines)
        // Without a header the first line is content.
        val plain = RamForm.parse("Title\r\nRow")
        // With no header, the input mode is SingleKey.
        assertEquals(RamMessage.UserInputMode.SingleKey, plain.inputMode)
        assertEquals(listOf("Title", "Row"), plain.lines)
    }
}
