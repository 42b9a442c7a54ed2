/*
 * Drives keyed card entry on the reader. The init block sets up encryption, the mask character and
 * the length range, then takeInput runs the PAN, expiry, security code and done steps in that
 * order. Bin info read after the PAN decides whether the expiry and code prompts run at all. The
 * finished entry is read back masked, parsed as track 2 data, encrypted by the reader and packed
 * into CastlesCardData. Button positions measured on the dialog's view go to every key-in call,
 * and a cancel or timeout at any step yields null.
 */
package com.valrefen.castles

import CTOS.CtEMVEDL
import CTOS.CtEMVManualEntry
import CTOS.EMVEDLBinInfo
import CTOS.emv.EMVManualEntryEncryptedData
import CTOS.emv.EMVSecureDataInfo

import android.view.View

import com.valrefen.binmap.BinMap
import com.valrefen.castles.ui.ManualEntryFragment
import com.valrefen.castles.util.CardDataProvider
import com.valrefen.castles.util.getBinInfo
import com.valrefen.castles.util.isEncrypted
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.MsrTrackDataFormatter
import com.valrefen.poilib.util.Track2Data

class ManualEntry(private val edl: CtEMVEDL,
                  private val cardDataProvider: CardDataProvider,
                  private val logger: Logger,
                  private val mentry: CtEMVManualEntry,
                  private val getPinpadText: () -> PinpadText,
                  private val showVirtualKeyboard: Boolean,
                  private val soundGenerator: SoundGenerator) {
    /**
     * Setup runs only when initialize returns 0. On any other value the reader gets no encryption
     * info, mask character or length range, and no error is raised, so takeInput still runs.
     */
    init {
        val initRtn = mentry.initialize()

        if (initRtn == 0) {
            logger.d( "setTracksEncryptInfo")
            val emvSecureDataInfo = EMVSecureDataInfo()
            emvSecureDataInfo.version = 2
            emvSecureDataInfo.keyType = 2
            emvSecureDataInfo.cipherKeySet = 49153
            emvSecureDataInfo.cipherKeyIndex = 26
            emvSecureDataInfo.cipherMethod = 1
            emvSecureDataInfo.checksumType = 0
            emvSecureDataInfo.ICVLen = 8
            emvSecureDataInfo.ICV = ByteArray(8)
            emvSecureDataInfo.paddingMethod = 0
            emvSecureDataInfo.LRCIncluded = 1
            emvSecureDataInfo.SS_ESIncluded = 1
            emvSecureDataInfo.isKSNFixed = 0
            // The result is only logged, and construction goes on whatever it returns.
            val intRtn: Int = mentry.setEncryptInfo(emvSecureDataInfo)
            logger.d( "setEncryptInfo rtn: $intRtn")

            val tempChar = '*'
            // The mask character goes to the reader as its one-byte code, 42 for '*'.
            val maskChar = tempChar.code.toByte()
            mentry.setMaskChar(maskChar)

            logger.d( "registerEvent rtn: $intRtn")

            val keyInMinLen: Byte = 0
            val keyInMaxLen: Byte = 9
            val EntryType: Byte = 0x15
            // Sets the key-in length range to 0 through 9 for entry type 0x15; the result is only
            // logged.
            val SetKeyInLenRangeRtn =
                mentry.setKeyInLenRange(keyInMinLen, keyInMaxLen, EntryType)
            logger.d(
                    "setKeyInLenRange rtn: $SetKeyInLenRangeRtn"
            )
        }
    }

    /**
     * Returns null when any step reports one of the two codes in isCancelOrTimeout, or when
     * reading back or encrypting the entry fails. Other nonzero step results don't stop the
     * sequence, so later steps still run.
     */
    fun takeInput(manualEntryDialog: ManualEntryFragment, binMap: BinMap, isRawCardRead:Boolean = false): CastlesCardData? {
        // A new event handler is made and registered on each call, before any key-in step, and
        // each step clears its own masked text on it.
        val manualEntryEvent = ManualEntryEvent(manualEntryDialog, logger, soundGenerator)

        mentry.registerEvent(manualEntryEvent)

        logger.d( "flushBuffer***********************************************")
        // The flush runs before the first key-in, and its result is only logged.
        val flushBufferRtn = mentry.flushBuffer()
        logger.d(
                "flushBuffer Rtn: ${printFormat(flushBufferRtn)}".trimIndent()
        )

        // requireView throws if the fragment has no view yet, so the dialog must be showing first.
        // Positions are measured once and reused for all three prompts.
        val buttonsAttributes = getButtonAttributes(manualEntryDialog.requireView())
        val pintpadText = getPinpadText()

        // KeyinPAN()
        var intRtn = keyinPAN(manualEntryDialog, manualEntryEvent, buttonsAttributes, pintpadText)
        if (isCancelOrTimeout(intRtn)) {
            return null
        }

        // Read only after PAN entry. Its isMatch, expdatePrompt and cvvPrompt values decide
        // whether keyinEXP and keyinCSC prompt or return 0 at once.
        val binInfo: EMVEDLBinInfo = getBinInfo(edl, logger)

        // KeyinEXP()
        intRtn = keyinEXP(binInfo, manualEntryDialog, manualEntryEvent, buttonsAttributes, pintpadText)
        if (isCancelOrTimeout(intRtn)) {
            return null
        }

        // KeyinCSC()
        intRtn = keyinCSC(binInfo, manualEntryDialog, manualEntryEvent, buttonsAttributes, pintpadText)
        if (isCancelOrTimeout(intRtn)) {
            return null
        }

        // KeyinDone()
        intRtn = mentry.keyinDone()
        logger.d(
                "keyinDone Rtn: ${printFormat(intRtn)}".trimIndent()
        )

        if (isCancelOrTimeout(intRtn)) {
            return null
        }

        // Reached only when none of the four steps returned one of the two cancel or timeout
        // codes.
        return getCastlesCardData(binMap, isRawCardRead, binInfo)
    }

    fun cancel() {
        // Aborts the key-in step in progress
        mentry.cancelKeyin()
    }

    /**
     * Builds 16 rows of left, top, right, bottom and key code in screen pixels. Without the
     * virtual keyboard every row stays all zeros. Rows 0 to 9 are the digits, 10 is cancel ('C'),
     * 11 is backspace ('R') and 12 is enter ('A'). Rows 13 to 15 have no view and get 'S' with the
     * defaults, giving the box 10,10 to 11,11.
     */
    private fun getButtonAttributes(view: View): Array<IntArray> {
        val buttonsAttributes = Array(16) { IntArray(5) }
        if (showVirtualKeyboard) {
            val viewButton = arrayOfNulls<View>(16)

            // Get the button locations on screen
            for (i in 0..15) {
                val location = IntArray(2) // X -> location[0]  Y -> location[1]
                var buttonHeight = 1
                var buttonWidth = 1
                var buttonLeft = 10
                var buttonTop = 10
                when (i) {
                    0 -> {
                        viewButton[i] = view.findViewById(R.id.KBD0)
                        buttonsAttributes[i][4] = '0'.code
                    }
                    1 -> {
                        viewButton[i] = view.findViewById(R.id.KBD1)
                        buttonsAttributes[i][4] = '1'.code
                    }
                    2 -> {
                        viewButton[i] = view.findViewById(R.id.KBD2)
                        buttonsAttributes[i][4] = '2'.code
                    }
                    3 -> {
                        viewButton[i] = view.findViewById(R.id.KBD3)
                        buttonsAttributes[i][4] = '3'.code
                    }
                    4 -> {
                        viewButton[i] = view.findViewById(R.id.KBD4)
                        buttonsAttributes[i][4] = '4'.code
                    }
                    5 -> {
                        viewButton[i] = view.findViewById(R.id.KBD5)
                        buttonsAttributes[i][4] = '5'.code
                    }
                    6 -> {
                        viewButton[i] = view.findViewById(R.id.KBD6)
                        buttonsAttributes[i][4] = '6'.code
                    }
                    7 -> {
                        viewButton[i] = view.findViewById(R.id.KBD7)
                        buttonsAttributes[i][4] = '7'.code
                    }
                    8 -> {
                        viewButton[i] = view.findViewById(R.id.KBD8)
                        buttonsAttributes[i][4] = '8'.code
                    }
                    9 -> {
                        viewButton[i] = view.findViewById(R.id.KBD9)
                        buttonsAttributes[i][4] = '9'.code
                    }
                    10 -> {
                        viewButton[i] = view.findViewById(R.id.KBD_Cancel)
                        buttonsAttributes[i][4] = 'C'.code
                    }
                    11 -> {
                        viewButton[i] = view.findViewById(R.id.KBD_Backspace)
                        buttonsAttributes[i][4] = 'R'.code
                    }
                    12 -> {
                        viewButton[i] = view.findViewById(R.id.KBD_Enter)
                        buttonsAttributes[i][4] = 'A'.code
                    }
                    else -> buttonsAttributes[i][4] = 'S'.code
                }
                if (i <= 12) {
                    // The !! throws if the layout lacks any of the 13 KBD ids. Width and height
                    // read 0 until the view has been laid out, so this must run after layout.
                    viewButton[i]!!.getLocationOnScreen(location)
                    buttonLeft = location[0]
                    buttonTop = location[1]
                    buttonHeight = viewButton[i]!!.height
                    buttonWidth = viewButton[i]!!.width
                }
                buttonsAttributes[i][0] = buttonLeft
                buttonsAttributes[i][1] = buttonTop
                // Right and bottom are sums: a button at 100,200 that is 80 wide and 60 high gives
                // 100, 200, 180, 260.
                buttonsAttributes[i][2] = buttonLeft + buttonWidth
                buttonsAttributes[i][3] = buttonTop + buttonHeight
            }
        }
        return buttonsAttributes
    }


    /**
     * Manual entry key-in steps.
     * The on-screen button positions must match the button attributes passed to the reader.
     */

    private fun keyinPAN(
        manualEntryDialog: ManualEntryFragment,
        manualEntryEvent: ManualEntryEvent,
        buttonsAttributes: Array<IntArray>,
        pinpadText: PinpadText
    ): Int {
        // KeyinPAN()
        manualEntryDialog.updatePinpadText(pinpadText.enterPan, pinpadText.submit, pinpadText.cancel)
        // Clears the event's masked PAN text before the reader call, so this step starts empty.
        manualEntryEvent.clearMaskedPANStr()
        val intRtn = mentry.keyinPAN(buttonsAttributes)

        // The key tap plays once after the reader call returns, whatever its result.
        soundGenerator.keyTap()

        logger.d(
                "keyinPAN Rtn: ${printFormat(intRtn)}".trimIndent()
        )
        return intRtn
    }

    private fun keyinEXP(
        binInfo: EMVEDLBinInfo,
        manualEntryDialog: ManualEntryFragment,
        manualEntryEvent: ManualEntryEvent,
        buttonsAttributes: Array<IntArray>,
        pinpadText: PinpadText
    ): Int {
        // keyinEXP()
        val expString: String
        // When no prompt is needed the method returns 0 without calling the reader, and takeInput
        // treats that as success.
        if (!binInfo.isMatch) {
            // Card not found in the bin table, prompt regardless
            expString = pinpadText.enterExpDate
        } else if (binInfo.expdatePrompt) {
            // Bin requires the Exp.Date, prompt it with its format
            val showDate = asciiBytesToString(binInfo.expdateFormat)
            expString = pinpadText.enterExpDate + " (" + showDate + ")"
        } else {
            // No Need to Exp.date
            return 0
        }
        // The prompt text is set before the clear and the reader call, so the dialog shows it
        // while keys come in.
        manualEntryDialog.updatePinpadText(expString, pinpadText.submit, pinpadText.cancel)
        manualEntryEvent.clearMaskedEXPStr()
        val intRtn = mentry.keyinEXP(buttonsAttributes)

        soundGenerator.keyTap()

        logger.d(
                "keyinEXP Rtn: ${printFormat(intRtn)}".trimIndent()
        )
        return intRtn
    }

    private fun keyinCSC(
        binInfo: EMVEDLBinInfo,
        manualEntryDialog: ManualEntryFragment,
        manualEntryEvent: ManualEntryEvent,
        buttonsAttributes: Array<IntArray>,
        pinpadText: PinpadText
    ): Int {
        // KeyinCSC()

        // Cards not found in the bin table always prompt for CVV
        if (binInfo.isMatch && !binInfo.cvvPrompt) {
            // Returns 0 without a reader call only for a matched bin with cvvPrompt off, and
            // takeInput treats that as success.
            return 0
        }
        manualEntryDialog.updatePinpadText(pinpadText.enterCvv, pinpadText.submit, pinpadText.cancel)
        manualEntryEvent.clearMaskedCSCStr()
        val intRtn = mentry.keyinCSC(buttonsAttributes)

        soundGenerator.keyTap()

        logger.d(
                "keyinCSC Rtn: ${printFormat(intRtn)}".trimIndent()
        )
        return intRtn
    }

    /**
     * Returns null if the reader gives no masked PAN or masked entry, or if encryption fails. If
     * the masked entry doesn't parse as track 2, the result comes from handleUnencryptedCard
     * instead.
     */
    private fun getCastlesCardData(
        binMap: BinMap,
        isRawCardRead: Boolean,
        binInfo: EMVEDLBinInfo
    ): CastlesCardData? {

        // Masked PAN
        var byteRtn: ByteArray? = mentry.getMaskedPAN()
        if (byteRtn == null) {
            return null
        }

        // String(ByteArray) decodes with the platform default charset, which is UTF-8 on Android.
        val maskedPANPAN = String(byteRtn)
        logger.d( "Masked PAN: $maskedPANPAN")

        // Length of the manual entry
        var intRtn = mentry.getManualEntryLen()
        logger.d( "Entry Len: $intRtn")

        // getMaskedManualEntry
        byteRtn = mentry.getMaskedManualEntry()
        if (byteRtn == null) {
            return null
        }

        var maskedManualData = String(byteRtn)
        logger.d( "Masked Entry: $maskedManualData")

        //Manual entry data is masked also; keep it up to the end sentinel
        maskedManualData = maskedManualData.substringBefore('?') + "?"

        // The entry has been cut at its first '?' with one '?' put back, so ";12**=2512?77"
        // becomes ";12**=2512?". With no '?' the whole string is kept and a '?' is added. Any
        // parse exception sends the masked PAN and entry to handleUnencryptedCard, which skips
        // encryption.
        val track2Data: Track2Data = try {
            MsrTrackDataFormatter.parseAsciiTrack2(maskedManualData)
        } catch (e: Exception) {
            return cardDataProvider.handleUnencryptedCard(binMap, "keyed", maskedPANPAN, maskedManualData, isRawCardRead, logger)
        }

        // The !! throws if the parsed track 2 has no expiry date.
        val expdate: String = track2Data.expiryDate!!
        // Swaps the two halves, so the track 2 expiry 2512 (year, month) becomes 1225.
        val maskedEXPDate = expdate.substring(2, 4) + expdate.substring(0, 2)

        var encryptedDataString: String
        var encryptedKSN = ""

        // Encrypt Manual Entry data
        val data = EMVManualEntryEncryptedData()
        // The reader fills data in place, and each buffer is converted to hex along with its
        // reported length.
        intRtn = mentry.getEncryptedManualEntry(data)
        logger.d( "getEncryptedManualEntry Rtn: ${printFormat(intRtn)}".trimIndent())

        // On failure no card data is returned.
        if (intRtn == 0) {
            encryptedDataString = toHexString(data.encryptedData, data.encryptedDataLen)
            encryptedKSN = toHexString(data.KSN, data.KSNLen)
            logger.d("Encrypted Entry: $encryptedDataString")
            logger.d("Checksum: " + toHexString(data.checksum, data.checksumLen))
            logger.d("KSN: $encryptedKSN")
            logger.d(
                "Encrypted Entry Len: ${data.encryptedDataLen}   Checksum Len: ${data.checksumLen}   KSN Len: ${data.KSNLen}".trimIndent()
            )
        } else {
            encryptedDataString = ""
            return null
        } // end of if

        // The PAN and expiry go in masked only. The gift card check passes characters 1 to 6 of
        // the masked entry, skipping index 0, where track 2 puts its start sentinel.
        return CastlesCardData(null, encryptedDataString, maskedPANPAN, "",
            maskedEXPDate, "", encryptedKSN, "keyed",
            if (CardHelper.isGiftCard(binMap, maskedManualData.substring(1, 7))) PoiCardType.GIFT_CARD else PoiCardType.CREDIT, null,
            binInfo.isEncrypted(), false, ChipTagHolder())
    }

    /**
     * Only the two listed codes count. Every other value, whether zero or an error, lets takeInput
     * move on to the next step.
     */
    private fun isCancelOrTimeout (intRtn: Int): Boolean {
        val doNothing = when (intRtn) {
            // 0x6200000A
            1644167178 -> { true }
            // 0x6200000C
            1644167180 -> { true }
            else -> { false }
        }

        return doNothing
    }
}
