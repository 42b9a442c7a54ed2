/*
 * Reads the result of a contactless card tap, decides which cardholder verification method
 * applies, and reports the outcome to the message listener with a sound. tryToReadClessCard parses
 * the raw chip and additional data into a tag holder. It then runs the reader's transaction
 * analysis and maps its CVM code to a label, collecting an online PIN when required. It builds
 * card data from the tags and ends by sending exactly one of decline, fall-forward,
 * brand-not-present or card-data, unless PIN entry yields no PIN.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMVCL
import CTOS.CtEMVEDL
import CTOS.emv.EMVOnlinePinData
import CTOS.emvcl.EMVCLRcDataAnalyze
import CTOS.emvcl.EMVCLRcDataEx
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.comm.AnyShim
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.ContactInterface
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.libraries.PinUi
import com.valrefen.castles.util.CardDataHelper
import com.valrefen.castles.util.CastlesCardDataHelper
import com.valrefen.castles.util.isEncrypted
import com.valrefen.castles.printTags
import com.valrefen.castles.tlvParse
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FPTags
import com.valrefen.poilib.util.ImmutableByteBuffer

class ContactlessCardReader(
    private val configManager: CastlesConfigManager,
    private val soundGenerator: SoundGenerator,
    private val deviceMsgListener: CastlesMessageReceivedListener,
    private val emvcl: CtEMVCL,
    private val edl: CtEMVEDL,
    private val contactInterface: ContactInterface,
    private val createChipTagHolder: (populateHolder: (ChipTagHolder) -> Unit) -> ChipTagHolder,
    private val pinUi: PinUi,
    private val cvmAnalysis: AnyShim<Byte?>,
    val logger: Logger,
    private val cardDataHelper: CardDataHelper = CastlesCardDataHelper
) {
    companion object {
        private const val SUCCESS_RETURN_CODE = 0

        private val UPI_QUICKPASS_AIDS = listOf("A000000333010102", "A000000333010103")

        /**
         * Returns false when either numeric tag is missing or not a number, for example a
         * non-digit text value. When the AID is one of the listed ones and the first value is
         * lower (say 100 against 200), it also rewrites the tags as a side effect before returning
         * true.
         */
        fun isUpiQuickpass(holder: ChipTagHolder): Boolean {
            val aid = holder[132]?.textValue
            val rdt = holder[40706]?.textValue?.toIntOrNull() ?: return false
            val lct = holder[57089]?.textValue?.toIntOrNull() ?: return false
            return if (UPI_QUICKPASS_AIDS.contains(aid) && rdt < lct) {
                updateToNoCvm(holder)
                true
            } else {
                false
            }
        }

        /**
         * Clones the bytes of tag 40756 so the stored original stays unchanged, and saves the
         * edited copy under key 16776961. If tag 40756 is absent nothing is written, yet
         * isUpiQuickpass still reports true.
         */
        private fun updateToNoCvm(holder: ChipTagHolder) {
            holder[40756]?.let { tag ->
                val newValue = tag.value.clone().apply {
                    this[0] = 0x5F
                }
                holder.put(16776961, ChipTag.createAsciiFromHex(16776961, ImmutableByteBuffer.create(newValue)))
            }
        }
    }

    fun tryToReadClessCard(
        rcData: EMVCLRcDataEx,
        transactionType: PaymentTransactionType,
        rcDataAnalyze: EMVCLRcDataAnalyze = EMVCLRcDataAnalyze()
    ) {
        // Create a holder for chip tags
        val chipTags = createChipTagHolder { chipTags ->
            chipTags.tlvParse(rcData.chipData, rcData.chipDataLen, logger)
            chipTags.tlvParse(rcData.additionalData, rcData.additionalDataLen, logger)
            // The holder is filled before analysis, so the tags exist even if analyzeTransactionEx
            // then fails.
            chipTags.printTags(logger)
        }


        val result = emvcl.analyzeTransactionEx(rcData, rcDataAnalyze)
        if (result != SUCCESS_RETURN_CODE) {
            throw IllegalArgumentException("analyzeTransactionEx Error !")
        }

        // The raw analysis byte goes to the shim before any UPI override, so it sees the reader's
        // own choice.
        cvmAnalysis(rcDataAnalyze.cvmAnalysis)

        val cvm = if (isUpiQuickpass(chipTags)) {
            // Manually set to use no CVM
            logger.i("UPI QuickPass")
            "No CVM Req"
        } else {
            when (rcDataAnalyze.cvmAnalysis.toInt()) {
                2 -> {
                    "Online PIN".also {
                        // A null PIN returns from the whole read, so no message and no sound reach
                        // the listener.
                        getPin().pin ?: return
                    }
                }

                1 -> "Signature"

                5 -> {
                    "CDCVM".also {
                        // The CDCVM tag is stored under 16776962 when tag 40812 is missing, has no
                        // value, or has a second byte that differs from the reference tag's. An
                        // equal second byte leaves the holder as it is.
                        chipTags[40812].let { cdcvmTag ->
                            cdcvmTag?.value?.let { cdcvmValue ->
                                if (cdcvmValue[1] != FPTags.CDCVMTag.value[1]) {
                                    chipTags.put(16776962, FPTags.CDCVMTag)
                                }
                            }
                        } ?: chipTags.put(16776962, FPTags.CDCVMTag)
                    }
                }

                4 -> "No CVM Req"

                else -> ""
            }
        }

        logger.d("CVM is $cvm")

        val aid = chipTags[132]?.textValue.orEmpty()

        val cardData = cardDataHelper.buildCardFromTags(
            chipTags,
            "ricc",
            aid,
            configManager.get().debitAids,
            edl.isEncrypted(logger)
        )

        val transResult = rcDataAnalyze.transResult
        // A transResult of 3 ends every non-refund read here, before the null check on cardData.
        // Readers with sid 32 or 33 get an error sound and a fall-forward that offers only the
        // contact interface, if it is available. All others get a decline without a sound.
        if (transactionType != PaymentTransactionType.REFUND && transResult == 3.toShort()) {
            if (rcData.sid == 32.toByte() || rcData.sid == 33.toByte()) {
                soundGenerator.soundError()
                deviceMsgListener.messageReceived(CastlesMessage.FallForward(enabledReaders = EnabledReaders(contactInterface.isAvailable(), false, false)))
            } else {
                deviceMsgListener.messageReceived(CastlesMessage.ContactlessDecline(cardData))
            }
            return
        }

        // A null result from buildCardFromTags is reported as an unsupported brand.
        if (cardData == null) {
            deviceMsgListener.messageReceived(CastlesMessage.BrandNotPresent)
            soundGenerator.soundError()
        } else {
            deviceMsgListener.messageReceived(CastlesMessage.GotCardData(cardData))
            soundGenerator.soundOk()
        }
    }

    /**
     * getPinComplete is called only after getPin has filled the data object, and the same object
     * is returned.
     */
    fun getPin(): EMVOnlinePinData {
        val emvOnlinePinData = EMVOnlinePinData()
        pinUi.getPin(emvOnlinePinData)
        pinUi.getPinComplete()
        return emvOnlinePinData
    }
}
