/*
 * Defines the closed set of events that card-reading, EMV, PIN, printer and selection steps can
 * report, as one sealed hierarchy so a `when` over it can be exhaustive. Events without a payload
 * are singleton objects compared by identity, those with a payload are data classes compared by
 * their fields, and failures with a fixed text and numeric code sit under the nested CastlesError
 * branch.
 */
package com.valrefen.castles.comm

import CTOS.emvcl.EMVCLRcDataEx

import com.valrefen.castles.AidSelectionData
import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesPinData
import com.valrefen.castles.EnabledReaders
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.host.AccountType
import com.valrefen.poilib.printer.PrinterStatus

import java.math.BigDecimal

sealed class CastlesMessage {
    /**
     * A plain class with no properties, so unlike the data objects each instance is distinct and
     * two instances never compare equal; match it with `is`, not by value.
     */
    class RequiresAccountSelection(): CastlesMessage()

    data object BrandNotPresent: CastlesMessage()
    data object MsrCard : CastlesMessage()
    data object ContactCard : CastlesMessage()
    data object CardRemoved : CastlesMessage()
    data object PrintJobComplete : CastlesMessage()

    data object ManualEntry : CastlesMessage()

    data object EmvComplete: CastlesMessage()
    data object EmvCardBlocked: CastlesMessage()
    data object EmvSeePhone: CastlesMessage()
    data object EmvEarlyRemoval: CastlesMessage()
    data object EmvBadInsert: CastlesMessage()
    data object EmvBadWrite: CastlesMessage()

    /**
     * These four error variants carry caller-supplied text and code, unlike CastlesError, whose
     * subclasses fix both.
     */
    data class ReadErrorMsr(val message: String, val errorCode: Int): CastlesMessage()
    data class ReadErrorCLess(val message: String, val errorCode: Int): CastlesMessage()
    data class ReadErrorCLessFatal(val message: String, val errorCode: Int): CastlesMessage()
    data class ErrorEmv(val message: String, val errorCode: Int): CastlesMessage()
    data class GotCardData(val cardData: CastlesCardData): CastlesMessage()
    data class DccSelection(val status: DccSelectionStatus): CastlesMessage()
    data class NoCard(val enabledReaders: EnabledReaders): CastlesMessage()
    data class FallForward(val enabledReaders: EnabledReaders): CastlesMessage()
    data class HostDecline(val cardData: CastlesCardData): CastlesMessage()
    data class TipAmount(val amount: BigDecimal): CastlesMessage()
    data class CashbackAmount(val amount: BigDecimal): CastlesMessage()
    data class ReceivedAidSelection(val aidSelectionData: com.valrefen.castles.AidSelectionData): CastlesMessage()
    data class ReceivedAccountSelection(val accountType: AccountType): CastlesMessage()

    data object UserCanceled: CastlesMessage()

    data class RequiresAidSelection(val aidSelectionData: AidSelectionData): CastlesMessage()

    data class StartNewCardRead(val enabledReaders: EnabledReaders): CastlesMessage()
    /**
     * Data class equality on a ByteArray compares the array reference, not its bytes, so two
     * messages with identical TLV content are unequal unless they share the same buffer.
     */
    data class GotContinuedTransaction(val tlvBuf: ByteArray, val tlvLen: Int): CastlesMessage()
    data class GotPinData(val pinData: CastlesPinData): CastlesMessage()
    data class PrinterError(val status: PrinterStatus): CastlesMessage()
    data class ReceivedCardSelection(val completeReadData: com.valrefen.castles.comm.transaction.MsrCardReader.CompleteReadData): CastlesMessage()
    /**
     * cardData defaults to null, so a decline can be reported with no card data attached.
     */
    data class ContactlessDecline(val cardData: CastlesCardData? = null): CastlesMessage()

    data class ContactlessCard(val rcData: EMVCLRcDataEx): CastlesMessage()

    /**
     * Codes are not unique per subclass: PinCanceled and PoiCanceled both use 3133, so code alone
     * cannot tell them apart.
     */
    sealed class CastlesError(val message: String, val errorCode: Int): CastlesMessage() {
        data object PinCanceled : CastlesError("PIN entry cancelled.", 3133)
        // The private errorMessage is passed up as message; the code is always 3135 whatever the
        // text.
        data class UnknownError(private val errorMessage: String) : CastlesError(errorMessage, 3135)
        data object NoActivityHandle : CastlesError("Cannot launch secure screen, FragmentActivity is not set.", 3012)
        data object PoiCanceled : CastlesError("Command aborted by cardholder pressing the CANCEL key.", 3133)
        data object PosCanceled : CastlesError("Command cancelled upon receipt of a Cancel Wait command", 3137)
        data object CommandNotValid: CastlesError("Command not valid at this point", 3130)
    }
}
