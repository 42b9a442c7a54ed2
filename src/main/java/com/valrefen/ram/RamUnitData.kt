/*
 * Holds a device's capability flags and version details, decoded from two separate byte payloads.
 * setDeviceCapabilities reads bit flags and then a run of separated fields, walking them with the
 * cursor current. setRamDeviceVersion reads fixed-width text columns and then a counted list of
 * contactless modules. Each property stays null or false until its setter runs, and each call
 * overwrites what an earlier call stored.
 */
package com.valrefen.ram

import com.valrefen.poilib.util.ImmutableByteBuffer
import java.nio.charset.Charset

class RamUnitData {
    /**
     * Values are bits 1 to 3 of capability octet 0 under mask 0b1110; the mask can also yield 8,
     * 10, 12 and 14, which have no entry.
     */
    enum class CommunicationMethod(val bits: Int) {
        RS232(0),
        USB(2),
        Ethernet(4),
        Bluetooth(6);

        companion object {
            @JvmStatic
            fun parse(bits: Int): CommunicationMethod {
                return when(bits) {
                    RS232.bits -> RS232
                    USB.bits -> USB
                    Ethernet.bits -> Ethernet
                    Bluetooth.bits -> Bluetooth
                    else -> throw IllegalArgumentException("Unknown communication type: $bits")
                }
            }
        }
    }
    var tamperDetected: Boolean = false
        private set
    var proximityCardsSupported: Boolean = false
        private set
    var isPortableDevice: Boolean = false
        private set
    var ledPresent: Boolean = false
        private set
    var printerPresent: Boolean = false
        private set
    var msrSupported: Boolean = false
        private set
    var communicationMethod: CommunicationMethod? = null
        private set
    var cardProfiles: ImmutableByteBuffer? = null
        private set
    var serialNumber: String? = null
        private set
    var serialNumber2: String? = null
        private set

    var hardwareType: String? = null
        private set
    var hardwareIdentifier: String? = null
        private set
    var firmwareId: String? = null
        private set
    var hardwareVersion: String? = null
        private set
    var softwareVersion: String? = null
        private set
    var securityComponentVersion: String? = null
        private set
    var securityComponentCrc: String? = null
        private set
    var emvComponentVersion: String? = null
        private set
    var emvComponentCrc: String? = null
        private set
    var retailPinpadPackageRelease: String? = null
        private set
    var retailApplicationVersion: String? = null
        private set

    var verifyLibraryVersion: String? = null
        private set

    var verifyLibraryCrc: String? = null
        private set
    class ContactlessModule(val name: String, val crc: String) {
        override fun toString(): String {
            return "ContactlessModule(name='$name', crc='$crc')"
        }
    }
    val contactlessModules = mutableListOf<ContactlessModule>()

    var securityFileVersionNumber: String? = null
        private set

    /**
     * Read cursor used by readUntilByteOrRest; it is reset to 8 on every setDeviceCapabilities
     * call, so repeated calls start from the same place.
     */
    private var current = 8
    public fun setDeviceCapabilities(messagePayload: ImmutableByteBuffer) {
        // Nine bytes is the minimum checked: two flag octets, four profile bytes, two bytes never
        // read, and at least one byte of the fields from offset 8.
        if (messagePayload.size() < 9) {
            throw IllegalArgumentException("Invalid device capabilities response")
        }
        var octet = messagePayload[0]
        // Example: octet 0x64 gives tamperDetected and proximityCardsSupported true and
        // isPortableDevice false; 0x64 and 0b1110 is 4, so Ethernet.
        tamperDetected = octet.toInt() and 0x40 == 0x40
        proximityCardsSupported = octet.toInt() and 0x20 == 0x20
        isPortableDevice = octet.toInt() and 0x10 == 0x10
        communicationMethod = CommunicationMethod.parse(octet.toInt() and 0b1110)

        octet = messagePayload[1]
        ledPresent = octet.toInt() and 0b10000000 == 0b10000000
        printerPresent = octet.toInt() and 0b00010000 == 0b00010000
        msrSupported = octet.toInt() and 0b00000010 == 0b00000010

        // The second slice argument is a length, so bytes 2 to 5 are taken here.
        cardProfiles = messagePayload.slice(2, 4)
        current = 8
        // The first four fields from offset 8 are read only to move the cursor past them; the
        // fifth and sixth become the two serial numbers.
        readUntilByteOrRest(messagePayload)
        readUntilByteOrRest(messagePayload)
        readUntilByteOrRest(messagePayload)
        readUntilByteOrRest(messagePayload)
        serialNumber = readUntilByteOrRest(messagePayload).parseAsString(Charset.defaultCharset())
        serialNumber2 = readUntilByteOrRest(messagePayload).parseAsString(Charset.defaultCharset())
    }

    fun setRamDeviceVersion(byteBuffer: ImmutableByteBuffer) {
        // Fixed-width columns at fixed offsets, each trimmed of surrounding whitespace: type 0-4,
        // identifier 5-14, firmware 15-18, and so on to the library CRC at 78-81.
        hardwareType = byteBuffer.slice(0, 5).parseAsString(Charset.defaultCharset()).trim().toString()
        hardwareIdentifier = byteBuffer.slice(5, 10).parseAsString(Charset.defaultCharset()).trim().toString()
        firmwareId = byteBuffer.slice(15, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        hardwareVersion = byteBuffer.slice(19, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        softwareVersion = byteBuffer.slice(23, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        securityComponentVersion = byteBuffer.slice(27, 11).parseAsString(Charset.defaultCharset()).trim().toString()
        securityComponentCrc = byteBuffer.slice(38, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        emvComponentVersion = byteBuffer.slice(42, 11).parseAsString(Charset.defaultCharset()).trim().toString()
        emvComponentCrc = byteBuffer.slice(53, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        retailPinpadPackageRelease = byteBuffer.slice(57, 7).parseAsString(Charset.defaultCharset()).trim().toString()

        retailApplicationVersion = byteBuffer.slice(64, 7).parseAsString(Charset.defaultCharset()).trim().toString()
        verifyLibraryVersion = byteBuffer.slice(71, 7).parseAsString(Charset.defaultCharset()).trim().toString()

        verifyLibraryCrc = byteBuffer.slice(78, 4).parseAsString(Charset.defaultCharset()).trim().toString()
        // Two characters at 82-83 are parsed as a decimal count; non-digit text makes toInt throw
        // NumberFormatException, leaving the fields above already updated.
        val numberOfContactlessModules = byteBuffer
            .slice(82, 2)
            .parseAsString(Charset.defaultCharset())
            .trim()
            .toString()
            .toInt()
        contactlessModules.clear()
        // Each contactless module entry is 15 bytes: 11 for the name, 4 for the CRC
        for (i in 0 until numberOfContactlessModules) {
            // Entries start at 84 and are 15 bytes each: the name at 84 + 15i for 11 bytes, the
            // CRC at 95 + 15i for 4. For i = 1, the name is 99-109 and the CRC 110-113.
            val offset = i * 15
            val module = ContactlessModule(
                byteBuffer
                    .slice(83 + 1 + offset, 11)
                    .parseAsString(Charset.defaultCharset())
                    .trim()
                    .toString(),
                byteBuffer
                    .slice(94 + 1 + offset, 4)
                    .parseAsString(Charset.defaultCharset())
                    .trim()
                    .toString()
            )
            // The list is cleared before the loop, so calling this method again replaces the
            // entries already held.
            contactlessModules.add(module)
        }

        // Follows the last module: with 2 modules it starts at 84 + 30 = 114, and with none at 84.
        securityFileVersionNumber = byteBuffer
            .slice(83 + 1 + 15 * numberOfContactlessModules, 4)
            .parseAsString(Charset.defaultCharset())
            .trim()
            .toString()
    }

    private fun readUntilByteOrRest(byteBuffer: ImmutableByteBuffer): ImmutableByteBuffer {
        // current then advances by the returned size plus one, skipping the single byte after the
        // returned bytes, so the next read starts beyond it.
        val readBuffer = byteBuffer.sliceUntilOrRest(current, 0x00)
        current += readBuffer.size() + 1
        return readBuffer
    }

    override fun toString(): String {
        // No trimIndent is applied, so the raw string keeps its indentation and line breaks;
        // cardProfiles is decoded with RamConstants.RAM_CHARSET.
        return """
            RamUnitData: 
            tamperDetected=$tamperDetected, 
            proximityCardsSupported=$proximityCardsSupported, 
            isPortableDevice=$isPortableDevice, 
            ledPresent=$ledPresent, 
            printerPresent=$printerPresent, 
            msrSupported=$msrSupported, 
            communicationMethod=$communicationMethod, 
            cardProfiles=${cardProfiles?.parseAsString(RamConstants.RAM_CHARSET)}, 
            serialNumber=$serialNumber, 
            serialNumber2=$serialNumber2, 
            hardwareType=$hardwareType, 
            hardwareIdentifier=$hardwareIdentifier, 
            firmwareId=$firmwareId, 
            hardwareVersion=$hardwareVersion, 
            softwareVersion=$softwareVersion, 
            securityComponentVersion=$securityComponentVersion, 
            securityComponentCrc=$securityComponentCrc, 
            emvComponentVersion=$emvComponentVersion, 
            emvComponentCrc=$emvComponentCrc, 
            retailPinpadPackageRelease=$retailPinpadPackageRelease, 
            retailApplicationVersion=$retailApplicationVersion, 
            verifyLibraryVersion=$verifyLibraryVersion, 
            verifyLibraryCrc=$verifyLibraryCrc, 
            contactlessModules=$contactlessModules, 
            securityFileVersionNumber=$securityFileVersionNumber
            """;
    }
}
