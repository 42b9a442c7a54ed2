package com.valrefen.rua

import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.flow.RuaAbstractState
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ResponseCode
import com.roam.roamreaderunifiedapi.constants.ResponseType

/**
 * Wrapper class for RUASDK data.
 */
class RuaMessage(
    val data: Map<Parameter, Any?>,
    val poiDeviceProgressMessage: PoiDeviceProgressMessage? = null
) {

    // Constructor for creating RuaMessage from PoiDeviceProgressMessage
    constructor (
        poiDeviceProgressMessage: PoiDeviceProgressMessage
    ): this(
        mutableMapOf<Parameter, Any?>(),
        poiDeviceProgressMessage
    )

    /**
     * Each accessor casts the raw map value; a value of another type under that key throws
     * ClassCastException.
     */
    fun responseCode(): ResponseCode? =
        this[Parameter.ResponseCode] as ResponseCode?

    fun isSuccess(): Boolean =
        responseCode() == ResponseCode.Success

    fun isError(): Boolean =
        responseCode() == ResponseCode.Error

    fun responseType(): ResponseType? =
        this[Parameter.ResponseType] as ResponseType?

    fun command(): Command? =
        this[Parameter.Command] as Command?

    fun errorCode(): ErrorCode? =
        this[Parameter.ErrorCode] as ErrorCode?

    fun errorDetails(): String =
        this[Parameter.ErrorDetails].toString()

    /**
     * A missing key yields null, so every accessor returns null when the SDK omits that parameter.
     */
    operator fun get(param: Parameter): Any? =
        data[param]

    /**
     * Determines if the given responseMessage indicates a card authorization attempt was cancelled
     */
    val isCancelResponse: Boolean
        get() = responseCode() == ResponseCode.Error &&
                errorCode() == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand

    /**
     * Determines if the given responseMessage indicates a card authorization attempt failed due to the device being
     * unplugged
     */
    val isDeviceRemovedResponse: Boolean
        get() = responseCode() == ResponseCode.Error && errorCode() == ErrorCode.CardReaderNotConnected

    /**
     * Excluded from the decline path in throwExceptionIfError, which then returns false.
     */
    val isCardRemovedResponse: Boolean
        get() = responseCode() == ResponseCode.Error && errorCode() == ErrorCode.CardNotPresentOrNotFullyInserted

    /**
     * Determines if the given responseMessage indicates a card authorization attempt failed due to cancellation during PIN entry
     */
    val isPinEntryAborted: Boolean
        get() = responseCode() == ResponseCode.Error && errorCode() == ErrorCode.PIN_ENTRY_ABORTED

    /**
     * Determines if the given responseMessage indicates a card authorization attempt failed due to the time out
     */
    val isTimeoutExpired: Boolean
        get() = responseCode() == ResponseCode.Error && errorCode() == ErrorCode.TimeoutExpired

    /**
     * Determines if the given responseMessage indicates an error configuring AID and public keys
     */
    private val isConfigurationError: Boolean
        get() = responseCode() == ResponseCode.Error && (command() == Command.SubmitAIDsList ||
                command() == Command.SubmitContactlessAIDsList ||
                command() == Command.SubmitPublicKey)

    /**
     * Determines if the given responseMessage indicates the reader being busy responsible for card removal
     */
    private val isReaderBusyForCardRemoval: Boolean
        get() = responseCode() == ResponseCode.Error && command() == Command.WaitForCardRemoval

    /**
     * Returns false from throwExceptionIfError instead of counting as a failure.
     */
    val isRevertToContactResponse: Boolean
        get() = responseCode() == ResponseCode.Error &&
                errorCode() == ErrorCode.RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface

    /**
     * Determines if the given responseMessage indicates an error from a dol command
     */
    private val isDolCommand: Boolean
        get() {
            // Only the command is checked, not the response code.
            val cmd = command()
            return cmd == Command.ConfigureContactlessResponseDOLData ||
                cmd == Command.ConfigureContactlessOnlineDOLData ||
                cmd == Command.ConfigureAmountDOLData ||
                cmd == Command.ConfigureResponseDOLData ||
                cmd == Command.ConfigureOnlineDOLData
        }

    /**
     * Determines if the given responseMessage indicates an error caused by reader being busy
     */
    private val isReaderBusy: Boolean
        get() = responseCode() == ResponseCode.Error && errorCode() == ErrorCode.CardReaderBusy

    /**
     * Throw a PoiLibFailureException if this RuaMessage represents a RUA SDK error.
     * @return returns true if an error event should be sent.
     */
    internal fun throwExceptionIfError(context: RuaContext, state: RuaAbstractState) : Boolean {
        // Branches are tested top to bottom and the first match wins. For example, a cancel during
        // a transaction returns false here instead of reaching the generic decline branch.
        return when {
            isCancelResponse -> {
                if (context.hasInitiatedTransaction || context.hasInitiatedHostAuth) {
                    // A cancel during a transaction or host auth is not thrown here.
                    false
                } else {
                    // Progress is set to CANCELLED before throwing, so it is reported even though
                    // the exception escapes.
                    context.updateProgress(PoiDeviceProgressMessage.CANCELLED)

                    // The context flag decides between the user-cancel code and the POS-cancel
                    // code.
                    if (context.isUserCancel){
                        throw PoiLibFailureException("UserCancel", 3133)
                    } else {
                        throw PoiLibFailureException("Cancelled by POS", 3137)
                    }
                }
            }

            // Thrown whether or not a transaction is in progress, unlike a cancel.
            isDeviceRemovedResponse -> {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                throw PoiLibFailureException("Device was removed!", 8004)
            }

            // Configuration errors are only logged; no exception and no error event.
            isConfigurationError -> {
                context.logger.e("Error configuring AID - ${errorCode()}")
                return false
            }

            // Busy errors are swallowed.
            isReaderBusyForCardRemoval || isReaderBusy -> {
                return false
            }

            // Uses the same code as a user cancel but sets no progress message first.
            isPinEntryAborted -> {
                throw PoiLibFailureException("UserCancel", 3133)
            }

            // DOL command responses never throw here, even with an error code; isDolCommandError
            // reports that case.
            isDolCommand -> {
                return false
            }

            isRevertToContactResponse -> {
                return false
            }

            // Any other non-success throws, including a message with no response code at all.
            !isSuccess() && !isCardRemovedResponse -> {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                // The declined prompt is shown and its delay stored on the state before the
                // exception leaves.
                state.delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)

                throwAsPoiLibFailureException()
            }
            else -> false
        }
    }

    /**
     * Reports an error when sending a command to the RUA SDK.
     */
    private fun throwAsPoiLibFailureException(): Nothing {
        val message = this
        // Unlisted or missing RUA error codes map to 3121.
        val errorCode = mapRuaErrorToPoiErrorCode(this.errorCode())

        val errorMessage = "Failed with RUA error: Command: '${message.command()}'," +
            " ResponseCode: '${message.responseCode()}'," +
            " ErrorCode: '${message.errorCode()}'," +
            " ResponseType: '${message.responseType()}'," +
            " ErrorDetails: '${message.errorDetails()}'"

        throw PoiLibFailureException(errorMessage, errorCode)
    }

    /**
     * True for a DOL configure command carrying any error code, whatever the response code.
     */
    val isDolCommandError: Boolean
        get() = isDolCommand && errorCode() != null
}
