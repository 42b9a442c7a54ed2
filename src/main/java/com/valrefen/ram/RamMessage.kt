/*
 * Builds the byte frames sent to a PIN pad device. Each nested class or object is one command. Its
 * constructor chain writes a header of 0xFF, instruction, sub-command and option bytes into the
 * shared protected byteBuilder, then an optional length field and payload. Subclass init blocks
 * append their payload after the superclass constructor has written the header and length. The
 * lazy buffer then appends a terminating zero and fixes the bytes on first read, and response()
 * later stores the device reply and status on the same instance. The companion object turns
 * contact and contactless terminal configs into EMV AID records and chip tags, looking each tag up
 * through a fixed chain of configs.
 */
package com.valrefen.ram

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.EmvUkClessData
import com.valrefen.poilib.chip.EmvUkContactData
import com.valrefen.poilib.chip.TerminalBaseConfig
import com.valrefen.poilib.util.ByteBuilder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.card.RamTagHelper
import java.math.BigDecimal
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * All constructors are private, so only the nested classes and objects declared here can build
 * frames; each instance carries one command's bytes and, after response(), that command's reply.
 */
@Suppress("TooManyFunctions")
abstract class RamMessage private constructor(protected val byteBuilder: ByteBuilder) {
    /**
     * Set only through response(); reading it or messageStatus before then throws
     * UninitializedPropertyAccessException, since both are lateinit.
     */
    internal lateinit var deviceResponse: ImmutableByteBuffer
        private set
    internal lateinit var messageStatus: RamStatus
        private set

    /**
     * Set to true by the WriteDataBlock, ListFiles and ReadLargeDataFile init blocks; no other
     * shown code changes it.
     */
    internal var skipLogging = false
    /**
     * Defaults to the runtime class's simple name; Display, Reader and Emv override it with a
     * group prefix, so Emv's Stop object reports "Emv.Stop".
     */
    internal open val name: String = javaClass.simpleName

    /**
     * Starts an empty builder with no header; DataFileCommand writes its own header, and
     * Initialize writes nothing, so its buffer holds only the terminator.
     */
    private constructor(bufferSize: Int) : this(ByteBuilder(bufferSize))

    /**
     * Capacity 5 is the four header bytes plus the terminator added by buffer; -1 is the 0xFF lead
     * byte of each header.
     */
    private constructor(ins: Byte, sub: Byte, option: Byte)
            : this(ByteBuilder(5)) { byteBuilder.add(-1, ins, sub, option) }

    /**
     * Delegates to the size-based constructor, which writes the header and length field, then
     * appends the payload bytes after them.
     */
    private constructor(ins: Byte, sub: Byte, option: Byte, payload: ByteArray, numOfLengthBytes: Int = 1)
            : this(ins, sub, option, payload.size, numOfLengthBytes) { byteBuilder.add(payload) }

    /**
     * Capacity counts the payload, the length field and five fixed bytes: a 10-byte payload with
     * one length byte gives 16, made up of four header bytes, the length byte, ten payload bytes
     * and the terminator. Subclasses that call this directly must append exactly payloadSize bytes
     * in an init block, or the length field disagrees with the body.
     */
    private constructor(ins: Byte, sub: Byte, option: Byte, payloadSize: Int, numOfLengthBytes: Int = 1)
            : this(ByteBuilder(payloadSize + numOfLengthBytes + 5)) {
        byteBuilder.add(-1, ins, sub, option)
        // The size is written in numOfLengthBytes bytes; Reader's no-payload form passes 0 and Emv
        // passes 2.
        byteBuilder.add(payloadSize, numOfLengthBytes, false)
    }

    /**
     * Carries the payload length as an explicit high and low byte after the option byte; capacity
     * 7 is those six bytes plus the terminator.
     */
    private constructor(ins: Byte, sub: Byte, option: Byte, highByte: Byte, lowByte: Byte, data: ByteArray)
            : this(ByteBuilder(7 + data.size)) {
        byteBuilder.add(-1, ins, sub, option, highByte, lowByte)
        byteBuilder.add(data)
    }

    // Message bytes with the trailing terminator; built once on first access.
    internal val buffer: ByteArray by lazy {
        // Everything must be written to byteBuilder before buffer is first read, because later
        // writes never reach the cached array.
        byteBuilder.add(0)
        byteBuilder.toArray()
    }

    /**
     * Stores the device reply and its status on this message; it must run before deviceResponse or
     * messageStatus are read.
     */
    internal fun response(deviceResponse: ImmutableByteBuffer, status: RamStatus) {
        this.deviceResponse = deviceResponse
        this.messageStatus = status
    }

    /**
     * Instruction 10, sub 0, with a one-byte length before the data; LedControl shares instruction
     * 10 with sub 1.
     */
    class GenerateBeep(data: ByteArray) : RamMessage(10, 0, 0x0, data)

    /**
     * -124 is the signed form of 0x84, the same instruction ManualCardRead builds from
     * 0x84.toByte(); -0x67 is 0x99 as an unsigned byte.
     */
    data object SetEncryptionNew : RamMessage(-124, 5, 0x00)
    data object SetEncryptionLegacy : RamMessage(-124, 5, -0x67)
    data object GetKsn : RamMessage(-124, 0, 0x0)

    /**
     * Built through the bare-size constructor with capacity 0, so no header or length is written.
     */
    data object Initialize : RamMessage(0)

    /**
     * Byte codes written as the first byte of each UI command payload.
     */
    enum class Title(val value: Byte) {
        Sale(1),
        Refund(2),
        Reversal(3)
    }

    /**
     * Each UI command is instruction 15, sub 0, with the screen variant in the option byte and a
     * one-byte length before the payload built by the companion helpers.
     */
    abstract class UiCommands private constructor(param: Byte, data: ByteArray) : RamMessage(15, 0x00, param, data) {
        /**
         * Option 2; all three UI commands here use Title.Sale, a cancellable prompt, a 30000
         * timeout and currency formatting 1.
         */
        class ConfirmDcc(
            languageCode: String,
            baseAmount: RamAmount,
            dccAmount: RamAmount
        ) : UiCommands(0x02, asyncPinpadDCC(
            Title.Sale,
            languageCode.toByteArray(),
            true,
            30000,
            ScreenType.DCCFirstPinpadDCCSelection.value,
            baseAmount,
            dccAmount,
            1.toByte()
        ))

        /**
         * Option 0; passes an empty phone number and gratuity name, so both of their length bytes
         * in the payload are zero.
         */
        class AmountConfirmation(languageCode: String, amount1: RamAmount) : UiCommands(
            0x00, asyncPinpadCommand(
                Title.Sale,
                languageCode.toByteArray(),
                true,
                30000,
                ScreenType.ConfirmAmount.value,
                "",
                "",
                amount1,
                1.toByte()
            )
        )

        /**
         * Option 1; sends two amounts through asyncAmountCommand.
         */
        class Cashback(
            languageCode: String,
            amount1: RamAmount,
            amount2: RamAmount
        ) : UiCommands(
            0x1, asyncAmountCommand(
                Title.Sale,
                languageCode.toByteArray(),
                true,
                30000,
                ScreenType.Cashback.value,
                amount1,
                amount2,
                1.toByte(),
            )
        )

        companion object {
            /**
             * Payload is the shared header, then the length-prefixed phone number, the
             * length-prefixed gratuity name, the amount and the formatting byte.
             */
            private fun asyncPinpadCommand(
                title: Title,
                languageCode: ByteArray,
                cancellable: Boolean,
                timeout: Int,
                screenType: Byte,
                phoneNumber: String,
                gratuityName: String,
                amount1: RamAmount,
                currencyFormatting: Byte,
            ): ByteArray {
                // The extra capacity is 10 plus both string lengths: two length bytes, one
                // formatting byte and seven bytes for the amount. The length bytes use
                // String.length while the bytes written are UTF-8, so the two agree for ASCII
                // text.
                return addUiCommandHeader(
                    title, languageCode, cancellable, timeout, screenType,
                    10 + phoneNumber.length + gratuityName.length,
                ).apply {
                    add(phoneNumber.length.toByte())
                    add(phoneNumber.toByteArray(Charsets.UTF_8))
                    add(gratuityName.length.toByte())
                    add(gratuityName.toByteArray(Charsets.UTF_8))
                    add(amount1.toByteArray())
                    add(currencyFormatting)
                }.toArray()
            }

            private fun asyncAmountCommand(
                title: Title,
                languageCode: ByteArray,
                cancellable: Boolean,
                timeout: Int,
                screenType: Byte,
                amount1: RamAmount,
                amount2: RamAmount,
                currencyFormatting: Byte,
            ): ByteArray {
                // 15 extra bytes hold two seven-byte amounts and the formatting byte.
                return addUiCommandHeader(title, languageCode, cancellable, timeout, screenType, 15).apply {
                    add(amount1.toByteArray())
                    add(amount2.toByteArray())
                    add(currencyFormatting)
                }.toArray()
            }

            /**
             * Returns the builder still open so callers can append their screen-specific fields;
             * capacity 7 covers the title, a two-byte language code, the cancel flag, the two-byte
             * timeout and the screen byte.
             */
            private fun addUiCommandHeader(
                title: Title,
                langCode_iso639: ByteArray,
                cancellable: Boolean,
                timeout: Int,
                screenType: Byte,
                additionalBytes: Int,
            ): ByteBuilder {

                return ByteBuilder(7 + additionalBytes).apply {
                    add(title.value)
                    add(langCode_iso639)
                    // The flag is inverted: 1 means the prompt cannot be cancelled, 0 that it can.
                    add((if (!cancellable) 1 else 0).toByte())
                    // Two-byte timeout, so values up to 0xFFFF fit; the 30000 used by the commands
                    // here is within range.
                    add(timeout.toByteArray(2))
                    add(screenType)
                }
            }

            private fun asyncPinpadDCC(
                title: Title,
                languageCode: ByteArray,
                cancellable: Boolean,
                timeout: Int,
                screenType: Byte,
                amount: RamAmount,
                dccAmount: RamAmount,
                currencyFormatting: Byte,
            ): ByteArray {
                // 18 = seven-byte base amount + the 7 byte + seven-byte DCC amount + two zero
                // bytes + the formatting byte.
                val dataSize = 18
                return addUiCommandHeader(title, languageCode, cancellable, timeout, screenType, dataSize).apply {
                    add(amount.toByteArray())
                    add(7.toByte())
                    add(dccAmount.toByteArray())
                    add(0.toByte())
                    add(0.toByte())
                    add(currencyFormatting)
                }.toArray()
            }
        }
    }

    /**
     * The length goes in two bytes, high byte first: a 300-byte payload gives 0x01 then 0x2C.
     */
    class ConfirmationPromptEcrScreen(param: Byte, data: ByteArray)
        : RamMessage(0x10, 0x01, param, (data.size shr 0x08).toByte(), data.size.toByte(), data)

    /**
     * Instruction 4, sub 0, no payload; the objects differ only in the option byte.
     */
    abstract class Display private constructor(param: Byte) : RamMessage(4, 0x0, param) {
        override val name: String = "Display." + javaClass.simpleName

        data object Clear : Display(4)
        data object IdleScreen : Display(0x10)
        data object StopIdleScreen : Display(0x11)
    }

    /**
     * The payload size counts the two 1 bytes that init writes ahead of the text.
     */
    class DisplayText(displayText: ByteArray) : RamMessage(5, 0, 0, displayText.size + 2) {
        /**
         * String.toByteArray encodes UTF-8, so multi-byte characters raise the length by their
         * full encoded size.
         */
        constructor(displayText: String) : this(displayText.toByteArray())

        /**
         * Runs after the superclass constructor, so these bytes follow the header and the length
         * byte already in byteBuilder.
         */
        init {
            byteBuilder.add(1.toByte(), 1.toByte())
            byteBuilder.add(displayText)
        }
    }

    class DisplayCodeTableText(data: ByteArray) : RamMessage(5, 0, 1, data)

    enum class KeypadType(val value: Byte) {
        Single(0),
        Monetary(2);

    }

    /**
     * The keypad type value travels in the option byte.
     */
    class ReadKeypad(keypadType: KeypadType, data: ByteArray) : RamMessage(9, 0, keypadType.value, data)

    /**
     * Payload is a two-byte timeout followed by the bytes 1 and 2, exactly the capacity of 4; the
     * default timeout is 0xFFFF.
     */
    class ReadMagneticStripe(timeoutMilliseconds: Int = 0x0000FFFF)
        : RamMessage(3, 2, 0, ByteBuilder(4).apply {
            add(timeoutMilliseconds.toByteArray(2))
            add(1)
            add(2)
        }.toArray())

    /**
     * A null timeout falls back to 0xFFFF; the value is sent as two bytes.
     */
    class WaitForInsertion(timeoutMilliseconds: Int? = null)
        : RamMessage(1, 1, 0, (timeoutMilliseconds
        ?: 0x0000FFFF).toByteArray(2))

    /**
     * Instruction 1 groups CardInsertionStatus (sub 0), WaitForInsertion (sub 1), this class (sub
     * 2) and LockUnlockCard (sub 5).
     */
    class WaitForRemoval(data: ByteArray) : RamMessage(1, 2, 0, data)

    /**
     * Uses the bare-size RamMessage constructor and writes its own header, because its two-byte
     * length also counts the command-id byte.
     */
    sealed class DataFileCommand private constructor(payloadSize: Int)
        : RamMessage(payloadSize) {
        companion object {
            const val MAX_BLOCK_SIZE = 1025
            private const val DATA_INS = 0x80.toByte()
            private const val DOWNLOAD_COMMAND_ID = 0xED.toByte()

            /**
             * US-ASCII gives one byte per character, so path.length equals the encoded size for
             * ASCII paths, which the length fields below rely on.
             */
            private fun String.toDfsBytes(): ByteArray = this.toByteArray(StandardCharsets.US_ASCII)
        }

        // Form for commands with no path or data: the fixed bytes 1 and 0 take the place of the
        // two-byte length used by the other constructor, then the single command byte follows.
        private constructor(payload: Byte) : this(6) {
            byteBuilder.add(-1, DATA_INS, DOWNLOAD_COMMAND_ID, 1, 0)
            byteBuilder.add(payload)
        }

        private constructor(commandId: Int, payloadSize: Int) : this(payloadSize + 6) {
            byteBuilder.apply {
                add(-1, DATA_INS, DOWNLOAD_COMMAND_ID)
                // The length covers the payload plus the command byte, so ListFiles with path "/a"
                // writes 3.
                add((payloadSize + 1), 2, true)
                add(commandId.toByte())
            }
        }

        // Command 5; the size counts a four-byte total file length, the path length byte, the
        // path, a two-byte block length and the block itself.
        class WriteDataBlock(path: String, data: ImmutableByteBuffer, totalFileLength: Int)
            : DataFileCommand(5, 2 + 4 + 1 + path.length + data.size()) {
            init {
                byteBuilder.apply {
                    // Each block carries the whole file's length as well as its own two-byte block
                    // length.
                    add(totalFileLength, 4, true)
                    add(path.length.toByte())
                    add(path.toDfsBytes())
                    add(data.size(), 2, true)
                    add(data)
                }

                // One of three file commands that set skipLogging; CreateDataFile, DeleteFile and
                // ReadDataFile leave it false.
                skipLogging = true
            }
        }

        // Command 11; the payload is the path alone, with no length prefix of its own.
        class ListFiles(val path: String)
            : DataFileCommand(11, path.length) {
            init {
                byteBuilder.add(path.toDfsBytes())
                skipLogging = true
            }
        }

        // Command 8 reads by path just as ReadDataFile does with command 7, but only this one sets
        // skipLogging.
        class ReadLargeDataFile(val path: String) : DataFileCommand(8, path.length) {
            init {
                byteBuilder.add(path.toDfsBytes())
                skipLogging = true
            }
        }

        // Single-byte form carrying command 6 and no path.
        data object AddAllDataFiles : DataFileCommand(6.toByte())

        // Command 4; 2 + path + data + 1 counts the path length byte, the path, the two-byte data
        // length and the data.
        class CreateDataFile(path: String, data: ByteArray)
            : DataFileCommand(4, 2 + path.length + data.size + 1) {
            init {
                byteBuilder.apply {
                    add(path.length.toByte())
                    add(path.toDfsBytes())
                    add(data.size, 2, true)
                    add(data)
                }
            }
        }

        // Command 9 sends the path without a length byte, so the frame's size field alone delimits
        // it.
        class DeleteFile(path: String) : DataFileCommand(9, path.length) {
            init {
                byteBuilder.add(path.toDfsBytes())
            }
        }

        class ReadDataFile(path: String) : DataFileCommand(7, path.length) {
            init {
                byteBuilder.add(path.toDfsBytes())
            }
        }

        // Command 12 in the single-byte form.
        data object GetDFSStatus : DataFileCommand(12.toByte())
    }

    /**
     * Reader commands use instruction 0 and, when they carry data, a one-byte length before it.
     */
    abstract class Reader private constructor(sub: Byte, option: Byte, payload: ByteArray, numOfLengthBytes: Int = 1)
        : RamMessage(0, sub, option, payload, numOfLengthBytes) {
        override val name: String = "Reader." + javaClass.simpleName

        /**
         * No-payload form: an empty array with zero length bytes, so capacity stays at the five
         * fixed bytes.
         */
        private constructor(sub: Byte, option: Byte) : this(sub, option, emptyByteArray, 0)

        data object ResetPINPad : Reader(0, 0)
        data object ReadVersion : Reader(1, 0)
        data object ReadCapabilities : Reader(2, 0)
        /**
         * ReadDateTime and SetDateTime share sub 3 and differ by option 0 and 1;
         * GetConfigurationMarker and SendConfigurationReport share sub 8 the same way.
         */
        data object ReadDateTime : Reader(3, 0)
        data object MaintenanceMode : Reader(5, 0)
        data object GetConfigurationMarker : Reader(8, 0)

        class ConfigureTerminalMode(param: Byte, data: ByteArray) : Reader(6, param, data)

        class ReadLifeTimeCounter(param: Byte) : Reader(7, param)

        /**
         * Sends the 14 ASCII digits from dateToByteString, formatted in the JVM default time zone.
         */
        class SetDateTime(date: Date) : Reader(3, 1, dateToByteString(date))

        data object SendConfigurationReport : Reader(8, 1)
    }

    /**
     * Instruction 12 with the caller's option byte and a one-byte-length payload.
     */
    class WaitForEvent(param: Byte, data: ByteArray) : RamMessage(12, 0, param, data)

    /**
     * Builds the option byte for Emv.StartTransaction.
     */
    class CardReadType(
        private val enableMagStripe: Boolean,
        private val enableContactless: Boolean,
        private val enableContactChip: Boolean
    ) {
        /**
         * Each disabled interface sets a bit: mag stripe 4, contactless 2, contact chip 1. All
         * enabled gives 0; only contact chip enabled gives 4 + 2 = 6.
         */
        fun value(): Byte = ((if (enableMagStripe) 0 else 4) + (if (enableContactless) 0 else 2) + if (enableContactChip) 0 else 1).toByte()
    }

    /**
     * Maps key and event codes from the device to named inputs.
     */
    enum class RamInputType(val value: Int) {
        Undefined(0),
        CancelKey(0x1B),
        CorrectKey(0x7F),
        EnterKey(0x0D),
        F1Key(0x81),
        F2Key(0x82),
        F3Key(0x83),
        F4Key(0x84),
        Timeout(0x8E),
        MKey(0x4D),
        /**
         * '#'.code is 0x23.
         */
        DotKey('#'.code);

        companion object {
            /**
             * Linear search over entries; a code not listed, such as 0x30, maps to Undefined
             * instead of failing.
             */
            fun getInputType(value: Int): RamInputType = entries.toTypedArray().firstOrNull { enum -> enum.value == value }
                ?: Undefined
        }
    }

    enum class UserInputMode {
        SingleKey,
        CustomForm
    }

    enum class RamFormTypes {
        None,
        SplitInputAndDisplayCommands,
        MenuSelection,
        PromptForKeypress,
        MenuSelectionEnhanced,
        PromptForKeypressEnhanced,
        DccChoose,
        DccChooseV2,
        DccConfirm,
    }

    /**
     * UnionPayUsePin and DCCFirstPinpadDCCSelection both hold 11, so a value alone does not
     * identify one entry; the UI commands here use only ConfirmAmount, Cashback and
     * DCCFirstPinpadDCCSelection.
     */
    private enum class ScreenType(val value: Byte) {
        Cashback(0x06),
        UnionPayUsePin(0x0B),
        LinkPaymentCard(0x1D),
        ConfirmPhone(0x1E),
        CardNotRecognized(0x1F),
        ConfirmAmount(0x20),
        ConfirmTotal(0x21),
        AddGratuity(0x22),
        AddPaymentCard(28),
        DCCFirstPinpadDCCSelection(11),
        DCCFinalPinpadDCCSelection(12)
    }

    /**
     * Instruction 0x0D, sub 1, option 0, with a one-byte length.
     */
    class MenuSelection(data: ByteArray) : RamMessage(0x0D, 1, 0, data) {
        companion object {
            /**
             * Builds a MenuSelection whose payload is the single byte 1.
             */
            fun generate(title: String, languageCode: String): MenuSelection {
                val builder = ByteBuilder().apply {
                    add(1.toByte())
                }
                return MenuSelection(builder.toArray())
            }
        }
    }

    class LedControl(param: Byte) : RamMessage(10, 1, param)

    /**
     * Instruction 2 drives the card slot: sub 1 for PowerUpCard, 0 for PowerDownCard, 2 for
     * WarmResetCard, all with option 0.
     */
    data object PowerUpCard : RamMessage(2, 1, 0)
    data object PowerDownCard : RamMessage(2, 0, 0)
    data object WarmResetCard : RamMessage(2, 2, 0)
    /**
     * Shares instruction 0x84 with SetEncryptionNew, SetEncryptionLegacy and GetKsn, using sub 1;
     * the option is 1 when the CVV prompt is disabled.
     */
    class ManualCardRead(disableCvvPrompt: Boolean) : RamMessage(0x84.toByte(), 1, (if (disableCvvPrompt) 1 else 0).toByte())

    data object CancelWait : RamMessage(0xB, 0, 0)
    data object CardInsertionStatus : RamMessage(1, 0, 0)


    class LockUnlockCard(param: Byte) : RamMessage(1, 5, param)

    /**
     * Holds chip tags; null entries are allowed so callers can pass lookups that found no value.
     */
    class ChipData(private val tags: Array<out ChipTag?>) {

        constructor(tag: ChipTag?) : this(arrayOf(tag))

        /**
         * Each non-null tag counts its id bytes, its value bytes and one byte more; nulls add
         * nothing. A tag with a two-byte id and a three-byte value counts 6.
         */
        fun byteSize() = tags.fold(0) { acc, e -> e?.let { acc + it.id.byteSize() + it.value.size + 1 } ?: acc }

        /**
         * Passes null entries through as well, so each action has to handle them.
         */
        fun forEach(action: (ChipTag?) -> Unit) {
            tags.forEach { action(it) }
        }
    }

    /**
     * Emv commands use instruction 0x81 with a two-byte length field.
     */
    abstract class Emv private constructor(sub: Byte, option: Byte, payloadSize: Int)
        : RamMessage(0x81.toByte(), sub, option, payloadSize, 2) {

        override val name: String = "Emv." + javaClass.simpleName

        /**
         * The length comes from byteSize(), which has to match what byteBuilder.add(chipData)
         * writes.
         */
        private constructor(sub: Byte, option: Byte, chipData: ChipData) : this(sub, option, chipData.byteSize()) {
            byteBuilder.add(chipData)
        }

        private constructor(sub: Byte, option: Byte, payload: ByteArray) : this(sub, option, payload.size) {
            byteBuilder.add(payload)
        }

        /**
         * Zero-size commands: the length field holds 0 and no payload follows.
         */
        data object ClearPublicKeys : Emv(4, 0, 0)
        data object ClearAIDList : Emv(1, 0, 0)
        data object ClearPaymentSystemSpecificData : Emv(0x23, 0, 0)

        /**
         * Sub 6, option 1. The size 11 + 2 × languageCodes counts the two-byte card timeout, a
         * two-byte languageCode, the count byte, two bytes per listed code and six option bytes,
         * so three codes give 17. Every code must encode to exactly two UTF-8 bytes, because the
         * codes follow the count byte with no separator.
         */
        class ConfigureUi(
            languageCode: String,
            languageCodes: Array<String>,
            cardTimeout: Int = 0xFFFF,
            showLanguageMenu: Boolean = false,
            pinPadOptions: Byte = 9,
            currencyFormatOptions: Byte = 4,
            currencyGrouping: Byte = 0,
            autoControlBacklight: Boolean = false,
            cancelOptions: Byte = 3.toByte()
        )
            : Emv(6, 1, 11 + (languageCodes.size * 2)) {
            init {
                byteBuilder.add(cardTimeout, 2)
                byteBuilder.add(languageCode.toByteArray(Charsets.UTF_8))
                byteBuilder.add(languageCodes.size, 1)

                languageCodes.forEach {
                    byteBuilder.add(it.toByteArray(Charsets.UTF_8))
                }

                byteBuilder.apply {
                    add(showLanguageMenu.toByte())
                    add(pinPadOptions)
                    add(currencyFormatOptions)
                    add(currencyGrouping)

                    add(autoControlBacklight.toByte())
                    add(cancelOptions)
                }
            }
        }

        /**
         * Sub 0, option 0: one record per contact AID, written by contactAids.
         */
        class SetEmvContact(
            contactConfig: EmvUkContactData
        ) : Emv(0, 0, length(contactConfig)) {
            init {
                contactAids(contactConfig, byteBuilder)
            }

            companion object {
                /**
                 * Starts at 1 for the count byte, then adds 7 fixed bytes plus the AID per config.
                 * The 7 are the AID length byte, two bytes for the 0x9F09 value, two zero bytes,
                 * the index byte and a trailing 1, so one 7-byte AID gives 1 + 14 = 15.
                 */
                fun length(contactConfig: EmvUkContactData) = contactConfig.terminalAidConfigs
                    .fold(1) { acc, e -> acc + (7 + Hex.decode(e[0x9F06L]).size) }
            }
        }

        /**
         * Sub 0, option 2. chipDataMap decides which contactless AIDs are sent; its keys must be
         * present in both AID maps, since length counts every key and clessAids looks each one up
         * in contactAids with !!.
         */
        class SetEmvCless internal constructor(
            contactAids: HashMap<String, TerminalBaseConfig>,
            clessAids: HashMap<String, TerminalBaseConfig>,
            contactConfig: EmvUkContactData,
            clessConfig: EmvUkClessData,
            chipDataMap: HashMap<String, ChipData>
        ) : Emv(0, 2, length(chipDataMap)) {
            init {
                RamMessage.clessAids(contactAids, clessAids, contactConfig, clessConfig, byteBuilder, chipDataMap)
            }

            /**
             * Derives chipDataMap from the AIDs present in both maps; getChipMap takes clessAids
             * first, the reverse of this constructor's order.
             */
            internal constructor(
                contactAids: HashMap<String, TerminalBaseConfig>,
                clessAids: HashMap<String, TerminalBaseConfig>,
                contactConfig: EmvUkContactData,
                clessConfig: EmvUkClessData
            ) : this(contactAids, clessAids, contactConfig, clessConfig,
                getChipMap(clessAids, contactAids, contactConfig, clessConfig))

            companion object {
                // Only RIDs present in both maps get an entry, so the !! lookups below cannot
                // fail. Each entry is a fixed list of tags, each resolved through the four-config
                // chain and left null when no config has a value.
                fun getChipMap(
                    clessAids: HashMap<String, TerminalBaseConfig>,
                    contactAids: HashMap<String, TerminalBaseConfig>,
                    contactConfig: EmvUkContactData,
                    clessConfig: EmvUkClessData
                ): HashMap<String, ChipData> {

                    val map = HashMap<String, ChipData>()

                    val clessGeneralConfig = clessConfig.terminalGeneralConfig
                    val contactGeneralConfig = contactConfig.terminalGeneralConfig

                    // An AID configured for only one interface is left out of the map, and
                    // therefore out of the SetEmvCless payload.
                    val commonAids = clessAids.keys.intersect(contactAids.keys)

                    for (rid in commonAids) {

                        val clessAid = clessAids[rid]!!
                        val contactAid = contactAids[rid]!!

                        // Null slots stay in the array, and byteSize() skips them when sizing.
                        val tags: Array<ChipTag?> = arrayOf(
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0x9F40),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF07, 0x9F812BL),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF08, 0x9F8127L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF09, 0x9F8126L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0x9F35),
                            // The device expects this value with its bytes reversed.
                            getTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8405, 0x9F91851DL)?.let { value ->
                                val valueBytes = Hex.decode(value)
                                valueBytes.reverse()
                                // Built under the primary id 0xDF8405 whichever of the two ids
                                // supplied the value, as addTagValue does.
                                ChipTag.createAsciiFromHex(0xDF8405, ImmutableByteBuffer.create(valueBytes))
                            },
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF04, 0x9F91870AL, 0x9F8129L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF05, 0x9F91870BL, 0x9F812AL),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF03, 0x9F918709L, 0x9F8128L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0x9F1D),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0x9F6D),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0x9F6E),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF44),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8401, 0x9F918525L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8402, 0x9F918526L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8403, 0x9F918527L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8404, 0x9F918528L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8406, 0x9F918565L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF8407, 0x9F918561L),
                            addTagValue(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig, 0xDF54, 0x9F918502L)
                        )
                        map[rid] = ChipData(tags)
                    }
                    return map
                }

                // Adds 24 fixed bytes per AID plus the AID and its tags, and 1 for the count byte.
                // The 24 cover the AID length byte, two bytes for 0x9F09, two zero bytes, the
                // index byte, the 1 byte, three four-byte limits, three bytes of 0x9F33 and the
                // two-byte tag length. One 7-byte AID with 40 bytes of tags gives 1 + 24 + 7 + 40
                // = 72.
                fun length(chipDataMap: HashMap<String, ChipData>): Int {
                    val keys = chipDataMap.keys
                    var size = keys.size * 24 + 1

                    keys.forEach { key ->
                        size += Hex.decode(key).size + chipDataMap[key]!!.byteSize()
                    }
                    return size
                }
            }
        }

        /**
         * Sub 2. The size adds the modulus bytes to 28 fixed ones: 5 for the RID, 1 for the key
         * index, 1 for the modulus length, 1 for the exponent and 20 for the checksum. A
         * 248-character modulus gives 124 + 28 = 152.
         */
        class SubmitPublicKey internal constructor(
            rid: String,
            keyIndex: String,
            modulus: String,
            exponent: Int,
            checksum: String
        ) : Emv(0x02, 0, ((modulus.length / 2) + 28)) {
            init {
                byteBuilder.apply {
                    add(Hex.decode(rid))
                    add(Hex.decode(keyIndex))
                    // The modulus byte count, half the hex string's length, goes in a single byte.
                    add(modulus.length / 2, 1)
                    add(Hex.decode(modulus))
                    // The exponent is written as a single byte.
                    add(exponent, 1)
                    add(Hex.decode(checksum))
                }
            }
        }

        /**
         * Sub 5; the option carries the negated flag, so turning auto-select on sends the byte for
         * false.
         */
        class SetAidAutoSelect(autoSelectOn: Boolean) : Emv(5, (!autoSelectOn).toByte(), 0)

        /**
         * Sub 0x10 with the interface mask from CardReadType in the option byte. The payload is
         * RamTagHelper's transaction tags with the non-null additionalTags appended after them.
         */
        class StartTransaction(
            cardReadType: CardReadType,
            baseAmount: BigDecimal,
            otherAmount: BigDecimal,
            currency: RamCurrency,
            transactionType: PaymentTransactionType,
            configData: ConfigData,
            additionalTags: Array<ChipTag?>,
            overrideTransactionDate: String? = null,
            overrideTransactionTime: String? = null
        ) : Emv(0x10, cardReadType.value(), ChipData(RamTagHelper.transactionTags(
            baseAmount,
            otherAmount,
            currency,
            transactionType,
            configData, overrideTransactionDate, overrideTransactionTime
        ).apply { addAll(additionalTags.filterNotNull()) }.toTypedArray()))

        /**
         * Sub 7; dolType in the option byte selects the list: 0 Amount, 1 Online, 2 Response, 3
         * ClessResponse, 4 ClessOnline, as the objects below pass.
         */
        abstract class ConfigureDol private constructor(dolType: Byte, dolList: List<RamTagHelper.RamChipTag>)
            : Emv(0x07, dolType, buildPayload(dolList)) {
            companion object {
                /**
                 * Each entry is its tag id followed by a one-byte length, so two entries with
                 * two-byte ids give a 6-byte payload.
                 */
                private fun buildPayload(dolList: List<RamTagHelper.RamChipTag>): ByteArray {
                    val builder = ByteBuilder(dolList.fold(0) { acc, e -> acc + e.tagId.byteSize() + 1 })
                    dolList.forEach { e ->
                        builder.add(e.tagId)
                        builder.add(e.length, 1)
                    }
                    return builder.toArray()
                }
            }

            data object Amount : ConfigureDol(0, RamTagHelper.amountDolTags)
            data object Response : ConfigureDol(0x02, RamTagHelper.responseDolTags)
            data object Online : ConfigureDol(0x01, RamTagHelper.onlineDolTags)
            data object ClessResponse : ConfigureDol(0x03, RamTagHelper.contactlessResponseDolTags)
            data object ClessOnline : ConfigureDol(0x04, RamTagHelper.contactlessOnlineDolTags)
        }

        data object OverrideApplicationSelection : Emv(0x11, 0, 0)

        /**
         * Sub 0x12; the hex AID is decoded and sent as the raw payload.
         */
        class FinalApplicationSelection(aid: String) : Emv(0x12, 0, Hex.decode(aid))

        /**
         * Sub 0x13; RamTagHelper.aidConfiguration turns the amount, currency and the chosen AID's
         * config into tags, and this constructor is annotated as throwing PoiLibFailureException.
         */
        class ContinueTransaction @Throws(PoiLibFailureException::class) internal constructor(
            paymentAmount: BigDecimal,
            currency: RamCurrency,
            aid: String,
            configData: ConfigData
        ) : Emv(0x13, 0, ChipData(RamTagHelper.aidConfiguration(paymentAmount, currency, aid, configData.aidConfigs)))

        data object PinBypass : Emv(0x14, 0, 0)

        /**
         * Sub 0x15 carries the host response as tags built by RamTagHelper.authResponseTags.
         */
        class CompleteTransaction internal constructor(hostResponseData: HostResponseData) :
            Emv(0x15, 0, ChipData(RamTagHelper.authResponseTags(hostResponseData)))

        /**
         * Stop and StopWithMessage share sub 0x16: Stop sends tag 0xDF6E with value 01, and
         * StopWithMessage sends tag 0xDF73 with the given text.
         */
        data object Stop : Emv(0x16, 0, ChipData(ChipTag.createAsciiFromHex(0xDF6E, "01")))
        class StopWithMessage(removeCardMessage: String) : Emv(0x16, 0, ChipData(ChipTag.createAscii(0xDF73, removeCardMessage)))

        /**
         * Sub 0x24 with four payload bytes: the two option bytes, then the two-byte display time.
         */
        class SetClessOptions(
            outcomeDisplayTime: Int,
            optionsByte1: Byte = 0x47.toByte(),
            optionsByte2: Byte = 0x9C.toByte()
        ) : Emv(0x24, 0, 4) {
            init {
                byteBuilder.add(optionsByte1)
                byteBuilder.add(optionsByte2)
                byteBuilder.add(outcomeDisplayTime, 2)
            }
        }

        /**
         * Sub 0x22, option 1. The size is the tags plus 5 bytes for the RID, so rid must be ten
         * hex characters, as both subclasses pass.
         */
        abstract class SetPaymentSystemSpecificData private constructor(
            rid: String,
            payload: ChipData
        ) : Emv(0x22, 1, (payload.byteSize() + 5)) {
            init {
                byteBuilder.apply {
                    add(Hex.decode(rid))
                    add(payload)
                }
            }

            class Visa : SetPaymentSystemSpecificData {
                /**
                 * Each null limit or TTQ is left out of the record, and its flag bit stays clear.
                 */
                constructor(
                    floorLimit: Int?,
                    cvmLimit: Int?,
                    transactionLimit: Int?,
                    ttq: ByteArray?
                ) : super("A000000003", ChipData(
                    getReaderRiskParameterRecord(
                        floorLimit,
                        cvmLimit,
                        transactionLimit,
                        ttq
                    )
                ))

                /**
                 * Reads each value through the four-config chain; a limit that is not a plain
                 * decimal integer becomes null and is omitted.
                 */
                constructor(
                    clessAid: TerminalBaseConfig,
                    clessGeneralConfig: TerminalBaseConfig?,
                    contactAid: TerminalBaseConfig?,
                    contactGeneralConfig: TerminalBaseConfig?
                ) : this(
                    getFloorLimit(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig),
                    getCvmLimit(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig),
                    getTransactionLimit(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig),
                    getTtq(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig)
                )

                companion object {

                    // The record is a three-byte header of version, flags and a zero, then the
                    // fields present in fixed order: transaction limit, CVM limit, floor limit,
                    // TTQ. With only the CVM and floor limits, the flags are 0x01 | 0x08 | 0x04 =
                    // 0x0D and the size is 11.
                    private fun getReaderRiskParameterRecord(
                        floorLimit: Int?,
                        cvmLimit: Int?,
                        transactionLimit: Int?,
                        ttq: ByteArray?
                    ): ChipTag {

                        val formatVersion: Byte = 0x01
                        // Flags telling which optional fields follow the 3-byte header.
                        var formatVersionOptions = 0x01
                        var recordSize = 3

                        if (transactionLimit != null) {
                            formatVersionOptions = formatVersionOptions or 0x10
                            recordSize += 4
                        }
                        if (cvmLimit != null) {
                            formatVersionOptions = formatVersionOptions or 0x08
                            recordSize += 4
                        }
                        if (floorLimit != null) {
                            formatVersionOptions = formatVersionOptions or 0x04
                            recordSize += 4
                        }
                        // TTQ counts four bytes but is written as given, so the record size
                        // assumes a four-byte TTQ.
                        if (ttq != null) {
                            formatVersionOptions = formatVersionOptions or 0x02
                            recordSize += 4
                        }

                        val cardRiskRecord = ByteBuilder(recordSize)
                        cardRiskRecord.add(formatVersion)
                        cardRiskRecord.add(formatVersionOptions.toByte())
                        cardRiskRecord.add(0.toByte())

                        if (transactionLimit != null) {
                            cardRiskRecord.add(transactionLimit, 4)
                        }
                        if (cvmLimit != null) {
                            cardRiskRecord.add(cvmLimit, 4)
                        }
                        if (floorLimit != null) {
                            cardRiskRecord.add(floorLimit, 4)
                        }
                        if (ttq != null) {
                            cardRiskRecord.add(ttq)
                        }

                        // The whole record travels as the value of the single tag 0xDF6B.
                        return ChipTag.createAsciiFromHex(0xDF6B, ImmutableByteBuffer.create(cardRiskRecord.toArray()))
                    }
                }
            }

            /**
             * Sends one tag, 0xDF8408, holding the kernel version, which defaults to "01".
             */
            class Amex(expresspayKernelVersion: String = "01")
                : SetPaymentSystemSpecificData("A000000025", ChipData(ChipTag.createAsciiFromHex(0xDF8408, expresspayKernelVersion)))

        }
    }

    companion object {
        private val emptyByteArray = ByteArray(0)

        private fun dateToByteString(date: Date): ByteArray {

            // Formats in the JVM default time zone; the pattern gives 14 digits for four-digit
            // years.
            val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale("en"))
            return formatter.format(date).toByteArray()
        }

        /**
         * Writes the count byte, then per config: the AID length byte, the AID, the decoded 0x9F09
         * value, two zero bytes, the position index and a 1. These fields must stay in step with
         * SetEmvContact.length.
         */
        private fun contactAids(contactConfig: EmvUkContactData, builder: ByteBuilder) {
            val terminalAidConfigs = contactConfig.terminalAidConfigs
            builder.add(terminalAidConfigs.size.toByte())
            terminalAidConfigs.forEachIndexed { i, config ->
                val aid = Hex.decode(config[0x9F06L])
                builder.add(aid.size, 1)
                builder.add(aid)
                builder.add(Hex.decode(config[0x9F09L]))
                builder.add(0, 2)
                // The index is the config's position in terminalAidConfigs, starting at 0.
                builder.add(i, 1)
                builder.add(1, 1)
            }
        }

        /**
         * Writes one record per contactless AID that has chip data; the fields must match the 24
         * fixed bytes per AID counted by SetEmvCless.length.
         */
        private fun clessAids(
            contactAids: HashMap<String, TerminalBaseConfig>,
            clessAids: HashMap<String, TerminalBaseConfig>,
            contactConfig: EmvUkContactData,
            clessConfig: EmvUkClessData,
            builder: ByteBuilder,
            chipDataMap: HashMap<String, ChipData>
        ) {
            val clessGeneralConfig = clessConfig.terminalGeneralConfig
            val contactGeneralConfig = contactConfig.terminalGeneralConfig

            // Key order comes from the HashMap, so records follow hash order, not insertion order.
            val clessAidKeys = clessAids.keys.toTypedArray()
            // The count is the chip map's size, not clessAids.size, because AIDs without chip data
            // are skipped.
            builder.add(chipDataMap.size, 1)
            // i also counts skipped AIDs, so written indexes can have gaps: keys A, B, C with B
            // absent from chipDataMap write indexes 0 and 2.
            for (i in 0 until clessAids.size) {
                val rid = clessAidKeys[i]
                if (chipDataMap.containsKey(rid)) {
                    val aid = Hex.decode(rid)
                    val clessAidConfig = clessAids[rid]!!
                    val contactAidConfig = contactAids[rid]!!

                    builder.add(aid.size, 1)
                    builder.add(aid)
                    builder.add(Hex.decode(getTagValue(clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F09)))
                    builder.add(0, 2)
                    builder.add(i, 1)
                    builder.add(1, 1)

                    // Limits are decimal strings; a missing or unparsable value becomes 0.
                    val floorLimit = getTagValue(clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F92810FL)
                        ?.toLongOrNull()
                        ?: 0L
                    val cvmLimit = getTagValue(clessAidConfig, clessGeneralConfig, contactAidConfig, contactGeneralConfig, 0x9F92810EL)
                        ?.toLongOrNull()
                        ?: 0L
                    // Only the contactless AID config is consulted for this limit, unlike the
                    // other lookups in this loop.
                    val transactionLimit = getTransactionLimitTagValue(clessAidConfig)
                    // Capabilities are looked up contact-first: contact AID, contact general,
                    // contactless AID, then contactless general.
                    val terminalCapabilities = getTagValue(contactAidConfig, contactGeneralConfig, clessAidConfig, clessGeneralConfig, 0x9F33)

                    builder.add(floorLimit, 4)
                    builder.add(cvmLimit, 4)
                    builder.add(transactionLimit, 4)
                    builder.add(Hex.decode(terminalCapabilities))

                    val chipData = chipDataMap[rid]!!
                    // Each AID's tags are prefixed with their two-byte byteSize().
                    builder.add(chipData.byteSize(), 2)
                    builder.add(chipData)
                }

            }

        }

        /**
         * Parses as a decimal Int and gives null when the value is absent or not a number; used by
         * the Visa constructor.
         */
        private fun getFloorLimit(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?
        ) = getTagValue(
                clessAid,
                clessGeneralConfig,
                contactAid,
                contactGeneralConfig,
                0x9F92810FL
            )?.toIntOrNull()

        private fun getCvmLimit(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?
        ) = getTagValue(
            clessAid,
            clessGeneralConfig,
            contactAid,
            contactGeneralConfig,
            0x9F92810EL
        )?.toIntOrNull()

        /**
         * Walks the four configs in order and, within each, tries 0x9F92810D as decimal before
         * 0x9F91851C as hex. The hex value passes through Long before toInt, which keeps the low
         * 32 bits, so "FFFFFFFF" becomes -1.
         */
        private fun getTransactionLimit(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?
        ) = listOf(clessAid, clessGeneralConfig, contactAid, contactGeneralConfig).firstNotNullOfOrNull { config ->
            config?.let { it[0x9F92810DL]?.toIntOrNull() ?: it[0x9F91851CL]?.toLongOrNull(16)?.toInt() }
        }

        /**
         * The TTQ is taken as hex and decoded to raw bytes.
         */
        private fun getTtq(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?
        ): ByteArray? = getTagValue(
            clessAid,
            clessGeneralConfig,
            contactAid,
            contactGeneralConfig,
            0x9F66
        )?.let { Hex.decode(it) }

        /**
         * Wraps the value in a ChipTag under primaryTagId even when an alternate id supplied it;
         * returns null when no config holds any of the ids.
         */
        private fun addTagValue(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?,

            primaryTagId: Int,
            alternateTagId: Long? = null,
            alternateTagId2: Long? = null
        ): ChipTag? {
            return getTagValue(clessAid,
                clessGeneralConfig,
                contactAid,
                contactGeneralConfig,
                primaryTagId,
                alternateTagId,
                alternateTagId2)?.let { tagValue ->
                ChipTag.createAsciiFromHex(
                    primaryTagId,
                    tagValue
                )
            }
        }

        /**
         * Int overload so call sites can pass short tag literals; ids such as 0x9F91851C exceed
         * Int.MAX_VALUE and are written as Long literals.
         */
        private fun getTagValue(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?,

            primaryTagId: Int,
            alternateTagId: Long? = null,
            alternateTagId2: Long? = null,
        ) = getTagValue(
            clessAid,
            clessGeneralConfig,
            contactAid,
            contactGeneralConfig,
            primaryTagId.toLong(),
            alternateTagId,
            alternateTagId2)

        // Looks the tag up in the cless AID, cless general, contact AID and contact general config, in that order.
        private fun getTagValue(
            clessAid: TerminalBaseConfig,
            clessGeneralConfig: TerminalBaseConfig?,
            contactAid: TerminalBaseConfig?,
            contactGeneralConfig: TerminalBaseConfig?,

            primaryTagId: Long,
            alternateTagId: Long? = null,
            alternateTagId2: Long? = null,
        ): String? {
            // Each config is searched for all ids before moving on, so an alternate id in the
            // contactless AID wins over the primary id in the general config.
            return getTagValue(clessAid, primaryTagId, alternateTagId, alternateTagId2)
                ?: clessGeneralConfig?.let { getTagValue(it, primaryTagId, alternateTagId, alternateTagId2) }
                ?: contactAid?.let { getTagValue(it, primaryTagId, alternateTagId, alternateTagId2) }
                ?: contactGeneralConfig?.let { getTagValue(it, primaryTagId, alternateTagId, alternateTagId2) }
        }

        /**
         * Checks hex before decimal, the opposite order to getTransactionLimit; with neither tag
         * present the limit is 0xFFFFFFFF.
         */
        private fun getTransactionLimitTagValue(clessAid: TerminalBaseConfig) =
            clessAid[0x9F91851CL]?.toLongOrNull(16)
                    ?: clessAid[0x9F92810DL]?.toLongOrNull()
                    ?: 0xFFFFFFFF

        /**
         * Tries the primary id first, then each non-null alternate in the order passed.
         */
        private fun getTagValue(
            aid: TerminalBaseConfig,
            primaryTagId: Long,
            alternateTagId: Long?,
            alternateTagId2: Long?): String? = aid[primaryTagId]
            ?: alternateTagId?.let { aid[it] }
            ?: alternateTagId2?.let { aid[it] }

    }
}
