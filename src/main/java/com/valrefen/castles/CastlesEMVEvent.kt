package com.valrefen.castles

import CTOS.emv.EMVAppListExData
import CTOS.emv.EMVEvent
import CTOS.emv.EMVGetPINFuncPara
import CTOS.emv.EMVTxnData

import com.valrefen.castles.ui.PinpadFragment
import com.valrefen.logger.Logger
import com.valrefen.poilib.util.Hex

import java.lang.System.arraycopy
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Amounts persist across transactions until resetAmounts is called, so each sale must set them or
 * clear them before the kernel asks for transaction data.
 */
class CastlesEMVEvent(private val logger: Logger) : EMVEvent() {
    var pinDialog: PinpadFragment? = null
    var baseAmount = INITIAL_AMOUNT_VALUE
    var otherAmount = INITIAL_AMOUNT_VALUE
    private var isQuickChipTransaction = false

    var lastTxnResult = TxnResult.Unknown

    /**
     * Resets our amount invariants that are saved between transactions
     */
    fun resetAmounts() {
        baseAmount = INITIAL_AMOUNT_VALUE
        otherAmount = INITIAL_AMOUNT_VALUE
    }
    /**
     * This is a CTOES callback function to set the transaction data of EMV transaction
     */
    override fun onTxnDataGet(txnData: EMVTxnData): Int {
        logger.d("onTxnDataGet trigger-->")
        val date = Date()
        // An English locale keeps the digits ASCII, so each string encodes to exactly the six
        // bytes copied below.
        val formattedDate = SimpleDateFormat("yyMMdd", Locale("en")).format(date)
        val formattedTime = SimpleDateFormat("HHmmss", Locale("en")).format(date)

        txnData.version = 3
        // A quick-chip read with no amount yet sends 100 rather than zero. baseAmount keeps the
        // 100 until it is reset.
        if(isQuickChipTransaction && baseAmount == 0L){
            logger.d("amount is not yet known, using pre-determined amount")
            baseAmount = 100L
        }
        // Twelve BCD digits pack into the six bytes copied next. For example, 1234 becomes 00 00
        // 00 00 12 34.
        val amount = Hex.encodeBCD(baseAmount, 12)
        val amountOther = Hex.encodeBCD(otherAmount, 12)
        arraycopy(amount, 0, txnData.amount, 0, 6)
        logger.d("Input amount "+Hex.encode(txnData.amount, 0, 6))
        arraycopy(amountOther, 0, txnData.amountOther, 0, 6)
        txnData.posEntryMode = 0x00
        txnData.txnType = 0x00
        logger.d("Date${formattedDate}")
        logger.d("Time${formattedTime}")
        arraycopy(formattedDate.toByteArray(Charset.forName("UTF-8")), 0, txnData.txnDate, 0, 6)
        arraycopy(formattedTime.toByteArray(Charset.forName("UTF-8")), 0, txnData.txnTime, 0, 6)
        return 0
    }

    /**
     * This is a CTOES callback function to make app selection if a card contains more than one AIDs
     */
    override fun onAppListEx(appListExData: EMVAppListExData): Int {
        logger.d("onAppListEx trigger-->")
        // Always takes the first application in the list, so the cardholder is never prompted to
        // choose.
        appListExData.appSelectedIndex = 0
        return 0
    }

    /**
     * This is a CTOES callback function to select an AID for EMV transaction
     */
    override fun onAppSelectedConfirm(isRequiredByCard: Boolean, appLabel: ByteArray, appLabelLen: Byte): Int {

        logger.d("onAppSelectedConfirm trigger-->")
        logger.d("isRequiredByCard $isRequiredByCard")
        return 0
    }

    /**
     * This is a CTOES callback function to input PIN
     */
    override fun onGetPINNotify(type: Byte, remainingCounter: Int, getPinPara: EMVGetPINFuncPara): Int {
        logger.d("onGetPinNotify trigger-->")
        getPinPara.version = 1
        // Only type 1 uses the internal PIN pad. Every other type is treated as external.
        if (type == 1.toByte()) {
            getPinPara.isInternalPINPad = 1
        } else {
            getPinPara.isInternalPINPad = 0
        }
        getPinPara.timeout = 60
        getPinPara.maxPINDigitLength = 12
        getPinPara.minPINDigitLength = 4
        logger.d("RemainingCounter: $remainingCounter");
        return 0;
    }

    /**
     * This is a CTOES callback function to show PIN digit
     */
     override fun onShowPINDigit(qtyDigits: Byte) {
         logger.d("onShowPINDigit digitsNum=${qtyDigits}")
         // Does nothing when no PIN dialog is attached.
         pinDialog?.showDigits(qtyDigits.toInt())
     }

    /**
     * This is a callback function to be call when PIN is bypassed.
     */
    override fun onShowPINBypass() {
        logger.d("onShowPINBypass trigger-->")
    }

    /**
     * This is a CTOES callback function to show the status of EMV transaction
     */
    override fun onTxnResult(txnResult: kotlin.Byte, isSignatureRequired: kotlin.Boolean){
        // Codes outside 1 to 3 map to Unknown. The value stays until the next result callback.
        lastTxnResult = when (txnResult) {
            1.toByte() -> TxnResult.Approved
            2.toByte() -> TxnResult.Declined
            3.toByte() -> TxnResult.GoOnline
            else -> TxnResult.Unknown
        }
        logger.d("onTxnResult: $lastTxnResult  SignatureRequired: $isSignatureRequired")
    }

    enum class TxnResult(val txnResult: kotlin.Byte){
            Approved(1),
            Declined(2),
            GoOnline(3),
            Unknown(4)
    }

    private companion object {
        @Deprecated("This value is not guaranteed to be valid and should not be used for meaningful initializations (eg use nullable type instead)")
        const val INITIAL_AMOUNT_VALUE = 0L
    }
}
