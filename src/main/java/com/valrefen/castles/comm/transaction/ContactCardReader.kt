package com.valrefen.castles.comm.transaction

import CTOS.CtEMV
import CTOS.CtEMVEDL
import CTOS.emv.EMVCandidateData
import CTOS.emv.EMVCandidateDirEntry
import CTOS.emv.EMVCandidateList
import CTOS.emv.EMVDataGetExPara
import CTOS.emv.EMVTxnPSERsp
import com.valrefen.castles.AidSelectionData
import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.ChipData
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.printFormat
import com.valrefen.castles.printTags
import com.valrefen.castles.tlvParse
import com.valrefen.castles.card.TagHelper
import com.valrefen.castles.card.TagHelper.CtChipTag
import com.valrefen.castles.comm.CastlesChannel
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.castles.comm.ChannelResponseCode.Companion.liftToContactReadCode
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.libraries.PinUi
import com.valrefen.castles.util.CardDataHelper
import com.valrefen.castles.util.CastlesCardDataHelper
import com.valrefen.castles.util.isEncrypted
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.dcc.DccUtil
import com.valrefen.poilib.util.Hex
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * This class is responsible for reading a contact card and getting data from it.
 *
 * Some steps wait for user input, so they are run as coroutines in [coroutineScope].
 *
 * ### Contact Card Reading:
 * The process starts by calling [tryToReadContactCard].
 * This function detects if there are any candidates for payment applications present on the card.
 *
 * If there are multiple candidates for payment application, the POS is asked to select one
 * through [CastlesMessage.RequiresAidSelection]; the choice can be made with the provided [AidSelectorDialog].
 * If there is only one candidate, it is used automatically.
 * After the final selection, [CastlesMessage.ReceivedAidSelection] is sent.
 *
 * [completeAidSelectionLoop] builds the card data from the chip tags and sends it in [CastlesMessage.GotCardData].
 * Before that it calls `partialTransactionSet`: [PARTIAL_TRANSACTION_YES] if the transaction is a refund
 * and the card is a credit card, otherwise [PARTIAL_TRANSACTION_NO].
 *
 * [continueTransaction] sets the transaction tags and performs the EMV transaction, which may require user input
 * (such as PIN entry). When the transaction goes online, the EMV tags are gathered using [emvGetData]
 * and sent in a [CastlesMessage.GotContinuedTransaction].
 */
class ContactCardReader(
    private val channel: CastlesChannel,
    private val configManager: CastlesConfigManager,
    private val soundGenerator: SoundGenerator,
    /** Message listener that receives every result of this reader. */
    private val deviceMsgListener: CastlesMessageReceivedListener,
    getAidSelectorDialog: () -> AidSelectorDialog?,
    private val emv: CtEMV,
    private val edl: CtEMVEDL,
    /**
     * Fetch the EMV Chip tags as a byte array from the library into the provided wrapper.
     * Places the result in the [EMVDataGetExPara].
     */
    private val emvGetData: (EMVDataGetExPara, List<CtChipTag>) -> Int,
    private val emvEvent: CastlesEMVEvent,
    private val createChipTagHolder: ((ChipTagHolder) -> Unit) -> ChipTagHolder,
    private val pinUi: PinUi,
    private val logger: Logger,
    private val cardDataHelper: CardDataHelper = CastlesCardDataHelper,
    coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    /** A scope we can use to launch coroutines from. */
    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.main)
) {

    /**
     * The lazy delegate calls getAidSelectorDialog at most once and keeps the result, including
     * null, so a missing dialog stays missing for this reader's lifetime.
     */
    private val _aidSelectorDialog: AidSelectorDialog? by lazy { getAidSelectorDialog() }

    /**
     * Every read that finds no dialog sends NoActivityHandle again, so each access is a separate
     * error report, including the read in cancel().
     */
    private val aidSelectorDialog: AidSelectorDialog?
        get() {
            val dialog = _aidSelectorDialog
            if (dialog == null) {
                deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            }
            return dialog
        }

    /**
     * Asynchronously get the card data.
     */
    fun tryToReadContactCard(transactionType: PaymentTransactionType) {
        val candidateList = createCandidateList()

        // Codes that lift to none of the listed cases end the read without any message to the
        // listener.
        val interpretation = emv.txnCandidateList(candidateList).liftToContactReadCode()
        when (interpretation) {
            is ChannelResponseCode.ContactReadCode.BrandNotPresent -> {
                logger.d("CTEMV_NO_CANDIDATES")
                deviceMsgListener.messageReceived(CastlesMessage.BrandNotPresent)
                return
            }
            is ChannelResponseCode.ContactReadCode.BadInsert -> {
                logger.d("EMV bad insert")
                deviceMsgListener.messageReceived(CastlesMessage.EmvBadInsert)
                return
            }
            is ChannelResponseCode.ContactReadCode.CardBlocked -> {
                if(interpretation.value == 9) {
                    logger.d("EMV: Only one application and its blocked.")
                }
                deviceMsgListener.messageReceived(CastlesMessage.EmvCardBlocked)
                return
            }
            is ChannelResponseCode.ContactReadCode.Error -> {
                logger.d("Unknown error: ${interpretation.value}")
                deviceMsgListener.messageReceived(CastlesMessage.EmvBadInsert)
                return
            }
            is ChannelResponseCode.ContactReadCode.Success -> Unit
            else -> return
        }

        val pseRsp = createPseResponseObject()
        val amcPseRsp = emv.txnPSERsp(pseRsp)
        logger.d("txnPSERsp Rtn: ${amcPseRsp.printFormat()}")

        // The PSE result is only logged. Reading continues the same way whether or not it
        // succeeds.
        if (amcPseRsp == PSE_SUCCESS_RESPONSE) {
            logger.d("PSE Response : ${Hex.encode(pseRsp.rspBuf, 0, pseRsp.rspBufLen)}")
        }

        val candidateDirEntry = createCandidateDirEntry()
        // One directory entry object is reused, and only appIdx changes for each candidate.
        for (appIndex in 0 until candidateList.candidateNum) {
            logCandidateList(appIndex, candidateList)
            candidateDirEntry.appIdx = appIndex
            emv.txnCandidateDirEntry(candidateDirEntry)
        }

        when {
            // Possible error case: If candidateList less than one. No candidates found.
            candidateList.candidateNum < 1 -> {
                soundGenerator.soundError()
            }
            // If more than one candidate, ask the POS to select.
            candidateList.candidateNum > 1 -> {
                // An index of -1 marks that no candidate has been chosen yet.
                val aidSelectionData = AidSelectionData(-1, candidateList, transactionType)
                deviceMsgListener.messageReceived(CastlesMessage.RequiresAidSelection(aidSelectionData))
            }
            // If we only have one candidate, use it and set final selection.
            else -> {
                // With exactly one candidate, index 0 goes straight to final selection without
                // asking the POS.
                completeCardReadAfterFirstAidSelection(0, candidateList, transactionType)
            }
        }
    }

    /**
     * Pick up where we left off after AID selection from a POS response and prepare to continue the EMV transaction.
     */
    fun completeAidSelectionLoop(candidates: EMVCandidateList, selectedIndex: Int, transactionType: PaymentTransactionType) {
        // A negative index is how the POS reports a cancelled selection.
        if (selectedIndex < 0) {
            deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
            return
        }

        val aid = Hex.encode(candidates.candidateBuf[selectedIndex].aid, 0, candidates.candidateBuf[selectedIndex].aidLen)

        val chipTagHolder = loadChipTags(TagHelper.amountDolTags + TagHelper.onlineDolTags + TagHelper.internalTags)
        // AC is made up of ICC tags:
        val ac = cardDataHelper.buildCardFromTags(chipTagHolder, "icc", aid, configManager.get().debitAids, isEncrypted(edl, logger))

        if (ac == null) {
            deviceMsgListener.messageReceived(CastlesMessage.BrandNotPresent)
            soundGenerator.soundError()
        } else {
            // Only a credit card on a refund enables partial transaction; every other combination
            // sets it off.
            val legacyCardDetected = transactionType == PaymentTransactionType.REFUND && ac.cardType() == PoiCardType.CREDIT
            emv.partialTransactionSet(if (legacyCardDetected) PARTIAL_TRANSACTION_YES else PARTIAL_TRANSACTION_NO)

            deviceMsgListener.messageReceived(CastlesMessage.GotCardData(ac))
            soundGenerator.soundOk()
        }
    }

    private fun completeCardReadAfterFirstAidSelection(initialSelectedIndex: Int, candidates: EMVCandidateList, transactionType: PaymentTransactionType) {
        // The loop runs again only when txnFinalSelection returns FINAL_SELECTION_SUCCESS and the
        // re-read candidate list succeeds with at least one entry. Any other return ends the loop
        // and reports ReceivedAidSelection with the last index used.
        coroutineScope.launch {
            var selectedIndex = initialSelectedIndex
            do {
                if (selectedIndex < 0) {
                    deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                    return@launch
                }

                val txnFinalSelection = emv.txnFinalSelection(selectedIndex)
                logger.d("txnFinalSelection Rtn: ${txnFinalSelection.printFormat()}")

                if (txnFinalSelection != FINAL_SELECTION_SUCCESS) {
                    break
                }

                // Read the remaining candidates instead of starting a new selection.
                candidates.newSel = 0

                val txnCandidateList = emv.txnCandidateList(candidates)
                logger.d("txnCandidateList Rtn: ${txnCandidateList.printFormat()}")

                if (txnCandidateList != SUCCESSFUL_RETURN || candidates.candidateNum == 0) {
                    // 4103 means the card is blocked.
                    if (txnCandidateList == 4103) {
                        deviceMsgListener.messageReceived(CastlesMessage.EmvCardBlocked)
                        return@launch
                    }
                    break
                }

                // A null dialog has already reported NoActivityHandle through the getter, so the
                // coroutine ends here without sending anything else.
                selectedIndex = aidSelectorDialog?.chooseCandidate(candidates) ?: return@launch
            } while (isActive)

            deviceMsgListener.messageReceived(CastlesMessage.ReceivedAidSelection(AidSelectionData(selectedIndex, candidates, transactionType)))

        }
    }

    /**
     * Cancel all EMV wait states with the POS.
     */
    fun cancel() {
        // Children are cancelled first so a coroutine resumed by the dialog's cancel cannot go on
        // to final selection.
        coroutineScope.coroutineContext.cancelChildren()
        aidSelectorDialog?.cancel()
        channel.cancelPinEntry()
    }

    /**
     * Waits for the POS to select the appropriate AID using a dialog in an application.
     */
    fun waitForAidSelectionNonBlocking(candidates: EMVCandidateList, transactionType: PaymentTransactionType) {
        // Get the POS to choose the AID.
        val aidSelectorDialog = aidSelectorDialog ?: return

        // Read tag 0x5F2D from the card; the result is not used here.
        loadChipTags(listOf(CtChipTag(0x5F2D)))

        coroutineScope.launch {
            val selectedIndex = aidSelectorDialog.chooseCandidate(candidates)
            // If cancel() ran while the dialog was waiting, this throws and stops the coroutine
            // before a final selection is sent to the library.
            ensureActive()
            completeCardReadAfterFirstAidSelection(selectedIndex, candidates, transactionType)
        }
    }

    private fun loadChipTags(neededTags: List<CtChipTag>): ChipTagHolder {
        val dataGetExPara = EMVDataGetExPara()

        val dataGetExRtn = emvGetData(dataGetExPara, neededTags)
        logger.d("dataGetEx Rtn: ${dataGetExRtn.printFormat()}")
        // A failed tag read throws here, unlike doOnlineTransaction, which reports ErrorEmv
        // instead.
        if (dataGetExRtn != SUCCESSFUL_RETURN) {
            throw IllegalArgumentException("Bad chip tag parameters. dataGetEx returned " + dataGetExRtn)
        }

        // The TLV data is parsed inside the holder's init callback, using only the first tlvLen
        // bytes of tlvBuf.
        return createChipTagHolder { chipTags ->
            tlvParse(chipTags, dataGetExPara.tlvBuf, dataGetExPara.tlvLen, logger)
            printTags(chipTags, logger)
        }
    }

    private fun logCandidateList(appIndex: Int, candidateList: EMVCandidateList) {
        logger.d("Candidate List index : ${"%d".format(appIndex)}")
        logger.d("label : ${String(candidateList.candidateBuf[appIndex].appLabel)}")
        logger.d(
            "aid : ${Hex.encode(
                candidateList.candidateBuf[appIndex].aid,
                0,
                candidateList.candidateBuf[appIndex].aidLen
            )}"
        )

    }

    /**
     * The buffer holds MAX_CANDIDATE_QUANTITY entries. newSel starts at NEW_SELECTION for the
     * first query, and the selection loop later sets it to 0.
     */
    private fun createCandidateList() = EMVCandidateList().apply {
        version = CANDIDATE_VERSION
        maxCandidateNum = MAX_CANDIDATE_QUANTITY
        candidateBuf = Array(MAX_CANDIDATE_QUANTITY) { EMVCandidateData() }
        newSel = NEW_SELECTION
    }

    private fun createCandidateDirEntry() = EMVCandidateDirEntry().apply() {
        version = ENTRY_VERSION
        maxDirEntrySize = ENTRY_MAX_BUFFER_SIZE
        dirEntry = ByteArray(ENTRY_MAX_BUFFER_SIZE)
    }

    private fun createPseResponseObject() = EMVTxnPSERsp().apply {
        version = PSE_VERSION
        maxRspBufSize = PSE_MAX_BUFFER_SIZE
        rspBuf = ByteArray(PSE_MAX_BUFFER_SIZE)
    }

    @Throws(PoiLibFailureException::class)
    fun continueTransaction(
        baseAmount: BigDecimal,
        otherAmount: BigDecimal?,
        transactionType: PaymentTransactionType,
        dccRatesData: DccRatesData?
    ): Boolean {
        updateTransactionTags(baseAmount, otherAmount, transactionType, dccRatesData)

        val txnPerform = emv.txnPerform()

        // The decline check runs after txnPerform and before PIN completion. Refunds are exempt,
        // and a decline throws before any return code is handled.
        if (transactionType != PaymentTransactionType.REFUND && emvEvent.lastTxnResult == CastlesEMVEvent.TxnResult.Declined) {
            throw PoiLibFailureException("Service Not Allowed for Card Product")
        }
        // This is reached on every path that does not throw, whether or not a PIN was requested.
        pinUi.getPinComplete()

        logger.d("txnPerform Rtn: ${txnPerform.printFormat()}")

        return when (txnPerform) {
            772 -> {
                // The transaction goes online.
                doOnlineTransaction()
                true
            }
            USER_CANCELED -> {
                deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                false
            }
            // Tags are gathered here too, but true is returned only for refunds.
            SUCCESSFUL_RETURN -> {
                doOnlineTransaction()
                transactionType == PaymentTransactionType.REFUND
            }
            // This is unexpected behavior.
            else -> {
                // Any return code other than the three handled ones aborts the transaction with an
                // exception.
                throw IllegalArgumentException("Unexpected value.")
            }
        }
    }

    @Throws(PoiLibFailureException::class)
    private fun updateTransactionTags(
        baseAmount: BigDecimal,
        otherAmount: BigDecimal?,
        transactionType: PaymentTransactionType,
        dccRatesData: DccRatesData?
    ) {
        // Set up our tag data: amount, other amount, transaction type and any DCC tags.
        val dccTags = dccRatesData?.let { DccUtil.getDccTags(it) } ?: emptyList()
        // DCC tags follow the base tags, so a DCC tag with the same id as a base tag replaces it.
        val chipData = generateInitializationChipTags(baseAmount, otherAmount, transactionType, *dccTags.toTypedArray())

        val tlvBuffer = chipData.toTlvArray()
        // The whole array is sent, so its size is the TLV length.
        emv.txnDataSetEx(tlvBuffer, tlvBuffer.size)
    }

    /**
     * Pulls required tags from the library and sends them to [CastlesMessage.GotContinuedTransaction].
     * On failure a [CastlesMessage.ErrorEmv] is sent instead.
     */
    private fun doOnlineTransaction() {
        val dataGetExPara = EMVDataGetExPara()

        val dataGetExRtn = emvGetData(dataGetExPara, TagHelper.onlineTransactionTags)
        if (dataGetExRtn == SUCCESSFUL_RETURN) {
            deviceMsgListener.messageReceived(
                CastlesMessage.GotContinuedTransaction(
                    dataGetExPara.tlvBuf,
                    dataGetExPara.tlvLen
                )
            )
        } else {
            val value = "Error emv.dataGetEx: "
            logger.d("doOnlineTransaction emv.dataGetEx $dataGetExRtn : ${dataGetExRtn.printFormat()}")

            deviceMsgListener.messageReceived(CastlesMessage.ErrorEmv(value, dataGetExRtn))
        }

    }

    companion object {
        private const val SUCCESSFUL_RETURN = 0
        /**
         * Amount tags are encoded as 12 BCD digits, which is 6 bytes.
         */
        private const val NUMBER_OF_DIGITS = 12
        private const val CURRENCY_EXPONENT = 2

        /**
         * The candidate list buffer size allocated for our call to [CtEMV.txnCandidateList].
         */
        private const val MAX_CANDIDATE_QUANTITY: Int = 5

        /**
         * The PSE (Payment Systems Environment) buffer size. Used for storing returned information from [CtEMV.txnPSERsp].
         */
        private const val PSE_MAX_BUFFER_SIZE: Int = 256

        /**
         * Version number for [EMVTxnPSERsp] objects.
         */
        private const val PSE_VERSION = 1

        /**
         * [CtEMV.txnPSERsp] returns `0` when it successfully identifies a payment system environment.
         */
        private const val PSE_SUCCESS_RESPONSE: Int = 0

        /**
         * Version number for [EMVCandidateList] objects.
         */
        private const val CANDIDATE_VERSION = 1
        /**
         * This value is used for the first candidate query. Zero asks for the remaining candidates
         * instead.
         */
        private const val NEW_SELECTION: Byte = 1
        private const val ENTRY_VERSION = 1
        /**
         * Allocate a buffer of this size for candidate directory entries.
         *
         * See [createCandidateDirEntry]
         */
        private const val ENTRY_MAX_BUFFER_SIZE: Int = 256

        /**
         * These values are passed to partialTransactionSet.
         */
        const val PARTIAL_TRANSACTION_NO = 0
        const val PARTIAL_TRANSACTION_YES = 1

        /**
         * This is the txnPerform return that is reported to the listener as UserCanceled.
         */
        private const val USER_CANCELED = 4099
        const val FINAL_SELECTION_SUCCESS = 4

        fun generateInitializationChipTags(
            baseAmount: BigDecimal,
            otherAmount: BigDecimal?,
            transactionType: PaymentTransactionType,
            vararg additionalTags: ChipTag?
        ): ChipData {
            val transactionTypeString =
                TransactionInitializer.toTagString(transactionType, otherAmount?.let { it > BigDecimal.ZERO } ?: false)
            val chipTags = mutableListOf(
                ChipTag.createBcd(0x9F02, baseAmount.formatToTagLong(), NUMBER_OF_DIGITS),
                ChipTag.createBcd(0x9F03, otherAmount.formatToTagLong(), NUMBER_OF_DIGITS),
                ChipTag.createAsciiFromHex(0x9C, transactionTypeString)
            )

            // A non-null additional tag replaces a base tag with the same id. The replacement is
            // appended at the end, and among duplicate additional tags the last one wins.
            additionalTags
                .filterNotNull()
                .forEach { tag ->
                    val chipTag = chipTags.firstOrNull { it.id == tag.id }
                    if (chipTag != null) {
                        chipTags.remove(chipTag)
                    }
                    chipTags.add(tag)
                }
            return ChipData(*chipTags.toTypedArray())
        }

        @JvmName("formatToTagLongOf")
        fun formatToTagLong(amount: BigDecimal?): Long = amount.formatToTagLong()

        fun BigDecimal?.formatToTagLong(): Long {
            // A null amount is encoded as zero, so 0x9F03 is always present.
            val fraction = this ?: BigDecimal.ZERO
            // The amount is scaled by CURRENCY_EXPONENT, e.g. 12.3 becomes 1230. longValueExact
            // throws ArithmeticException when a nonzero digit is left after two decimals (12.345)
            // or the value does not fit in a Long.
            return fraction.movePointRight(CURRENCY_EXPONENT).longValueExact()
        }
    }
}
