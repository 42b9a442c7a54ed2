/*
 * Starts a contactless transaction by building the initial chip tags from the amounts, the
 * transaction type, the card preference and the sequence counter. These are packed into TLV form
 * and passed to the reader. The companion maps the transaction type to a tag code and builds the
 * optional debit or credit preference tag from config.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMVCL
import CTOS.CtEMVMSR
import CTOS.emvcl.EMVCLActData
import com.valrefen.castles.CastlesConfig
import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.ChipData
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.chip.ChipTag
import java.math.BigDecimal

class TransactionInitializer(
    private val msr: CtEMVMSR,
    private val emvEvent: CastlesEMVEvent,
    private val emvcl: CtEMVCL,
    private val configManager: CastlesConfigManager,
    private val txnSequenceCounter: TransactionSequenceCounterManager
) {
    companion object {
        private const val START_BYTE: Byte = 0
        private const val TRANSACTION_WITH_CASHBACK_TAG = "09"
        private const val REFUND_TAG = "20"
        private const val TRANSACTION_TAG = "00"


        /**
         * The extension and this plain function would compile to the same static JVM signature, so
         * this one is renamed to avoid a clash.
         */
        @JvmName("toTagStringOf")
        fun toTagString(type: PaymentTransactionType, cashback: Boolean): String = type.toTagString(cashback)

        /**
         * A refund always maps to "20", whatever the cashback flag. Any other type maps to "09"
         * with cashback and "00" without.
         */
        fun PaymentTransactionType.toTagString(cashback: Boolean): String = when (this) {
            PaymentTransactionType.REFUND -> REFUND_TAG
            else -> if(cashback) TRANSACTION_WITH_CASHBACK_TAG else TRANSACTION_TAG
        }

        /**
         * Returns null for DEFAULT, so no preference tag is added. Otherwise the AIDs are
         * concatenated, so a list of AIDs X and Y yields "07X07Y".
         */
        fun createCardPreferenceTag(config: CastlesConfig): ChipTag? =
            when (config.contactlessPriorityFlag) {
                ContactlessPriorityFlag.DEFAULT -> null
                ContactlessPriorityFlag.PREFER_DEBIT -> ChipTag.createAsciiFromHex(
                    0xDF9F02,
                    config.debitAids.joinToString("") { "07$it" } // Each AID is prefixed with its length.
                )
                ContactlessPriorityFlag.PREFER_CREDIT -> ChipTag.createAsciiFromHex(
                    0xDF9F02,
                    config.contactlessCreditAIDs.joinToString("") { "07$it" } // Each AID is prefixed with its length.
                )
            }
    }

    fun initTransaction(
        baseAmount: BigDecimal,
        otherAmount: BigDecimal?,
        transactionType: PaymentTransactionType,
    ) {
        val actData = EMVCLActData()
        // The magnetic track buffer is flushed before a new transaction begins.
        msr.flushTracksBuffer()

        val chipTags: ChipData = ContactCardReader.generateInitializationChipTags(
            baseAmount,
            otherAmount,
            transactionType,
            createCardPreferenceTag(configManager.get()),
            txnSequenceCounter.updateCounter()
        )

        // The amounts are also kept on the event object in tag format; otherAmount may be null
        // here.
        emvEvent.baseAmount = ContactCardReader.formatToTagLong(baseAmount)
        emvEvent.otherAmount = ContactCardReader.formatToTagLong(otherAmount)
        actData.transactionData = chipTags.toTlvArray()
        actData.start = START_BYTE
        // The tag count and the byte length are both taken from the data actually packed, so they
        // match what initTransactionEx receives.
        actData.tagNum = chipTags.size.toShort()
        actData.transactionDataLen = actData.transactionData.size

        emvcl.initTransactionEx(actData.tagNum, actData.transactionData, actData.transactionDataLen)
    }
}
