/*
 * Runs a tip prompt on a RAM reader as a chain of request and response steps keyed by the private
 * status field. A PROMPT_TIP request reads a language-specific tip form file, falling back to a
 * default one, and parses it. It then shows a menu of three percentage presets plus a custom
 * option. Each screen change is preceded by a Display.Clear, and the reader's acknowledgement of
 * that clear triggers the next step, so handleClear decides what to do only from the current
 * status. The chosen or typed tip is rounded to two decimals and held until a final clear, then
 * emitted as a TIP_COMPLETE event before control passes to OnlineState.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.tip.PromptForTipRequest
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamPromptFile
import com.valrefen.ram.RamStatus
import com.valrefen.ram.forms.FormUtil
import com.valrefen.ram.forms.RamForm
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.util.Locale

class TipPromptState(
    context: RamContext,
    posRequestMessage: PosRequestMessage
) : AbstractReaderActiveState(context, posRequestMessage) {
    /**
     * Each value records which reply the state is waiting for, and handleClear and
     * handleDataFileCommand branch on it, so a new step needs both a value here and a matching
     * branch.
     */
    private enum class Status {
        INACTIVE,
        READ_FORM_LOCALIZED,
        READ_FORM_DEFAULT,
        WAITING_FOR_USER_INPUT,
        ERROR_STOP,
        WAITING_CLEAR_FOR_TIP_PROMPT,
        WAITING_FOR_FINAL_DISPLAY_CLEAR,
        WAITING_CLEAR_FOR_CUSTOM_TIP,
        WAITING_FOR_NUMERIC_INPUT
    }

    /**
     * Parsed tip form, set once a form file read succeeds and required by the clear handled in
     * WAITING_CLEAR_FOR_TIP_PROMPT.
     */
    private var form: RamForm? = null
    /**
     * Holds the presets and base amount, and later steps read it with !!, so they must only run
     * after PROMPT_TIP has been handled.
     */
    private var promptForTipRequest: PromptForTipRequest? = null
    private var status: Status = Status.INACTIVE
    /**
     * Result built by finishAndSendData and emitted only after the reader acknowledges the last
     * clear, so the display is blank before the event is reported.
     */
    private var pendingCompletePoiEvent: RequestCompletePoiEvent? = null

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when(posMessage.type) {
            PosRequestMessageType.PROMPT_TIP -> {
                this.promptForTipRequest = posMessage.data as PromptForTipRequest
                this.status = Status.READ_FORM_LOCALIZED
                // The path is the configured language's string plus the form name, uppercased, so
                // a language whose toString gives "fr" reads "/HOST/FRCHKTIP.TXT".
                context.writeMessage(
                    RamMessage.DataFileCommand.ReadDataFile(("/HOST/" + context.config.language.toString() + TIP_PROMPT_FORM).uppercase(
                        Locale.ROOT))
                )
            }
            PosRequestMessageType.CANCEL -> {
                context.logger.d("Attempting to cancel transaction in progress.")
                // This only asks the reader to stop waiting, and the reader's CancelWait reply is
                // what moves this state to ERROR_STOP.
                context.writeMessage(RamMessage.CancelWait)
            }
            else -> {
                this.setEvent(InformationalPoiEvent("Currently unable to handle message: " + posMessage.type.name))
            }
        }
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)

        when (deviceMessage) {
            is RamMessage.Display.Clear -> handleClear()
            is RamMessage.DataFileCommand -> handleDataFileCommand(deviceMessage)
            is RamMessage.CancelWait -> {
                // A cancel reply first clears the display, and the abort itself happens in
                // handleClear under ERROR_STOP.
                this.status = Status.ERROR_STOP
                context.writeMessage(RamMessage.Display.Clear)
            }
            is RamMessage.ConfirmationPromptEcrScreen -> handleConfirmationPromptEcrScreen(deviceMessage)
            is RamMessage.ReadKeypad -> handleReadKeypad(deviceMessage)
            else ->
                super.handleDeviceMessage(deviceMessage)
        }
    }

    private fun handleClear() {
        when (this.status) {
            Status.WAITING_CLEAR_FOR_TIP_PROMPT -> {
                // Error code 3130 reports a clear arriving in this status without a parsed form.
                val form = this.form ?: throw PoiLibFailureException("Form is null!", 3130)

                // Only a CustomForm using MenuSelectionEnhanced can be shown, and any other input
                // mode or form type throws.
                when (form.inputMode) {
                    RamMessage.UserInputMode.CustomForm -> {
                        when (form.formType) {
                            RamMessage.RamFormTypes.MenuSelectionEnhanced -> {
                                // Prompt text comes from the entry keyed by the configured
                                // language code, and the unsafe cast throws if the lookup yields
                                // null or another type.
                                val ramPromptFile = context.promptFiles[context.config.language.languageCode] as RamPromptFile
                                this.status = Status.WAITING_FOR_USER_INPUT
                                context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.WAITING_FOR_TIP)
                                // Each placeholder in the form is replaced by a preset with a
                                // leading space and a percent sign, so a tip1 of 15 shows as "
                                // 15%", and the reply is handled in
                                // handleConfirmationPromptEcrScreen.
                                context.writeMessage(
                                    RamMessage.ConfirmationPromptEcrScreen(
                                        0x03,
                                        FormUtil.getMenuSelectionEnhancedPayload(
                                            form,
                                            ramPromptFile,
                                            hashMapOf(
                                                Pair(
                                                    TIP_OPTION_1_PLACEHOLDER,
                                                    " ${promptForTipRequest?.tip1}%"
                                                ),
                                                Pair(
                                                    TIP_OPTION_2_PLACEHOLDER,
                                                    " ${promptForTipRequest?.tip2}%"
                                                ),
                                                Pair(
                                                    TIP_OPTION_3_PLACEHOLDER,
                                                    " ${promptForTipRequest?.tip3}%"
                                                )
                                            )
                                        )
                                    )
                                )
                            }
                            else -> throw PoiLibFailureException("Form not supported: ${form.formType}")
                        }
                    }
                    else -> throw PoiLibFailureException("UserInputMode not supported: ${form.inputMode}")
                }
            }
            Status.ERROR_STOP -> {
                //Not sure it makes sense to leave it in this state...
                this.status = Status.INACTIVE
                this.setNextState(OnlineState(context))
                // The next state is set to OnlineState before throwing, so it is already in place
                // when the caller sees the 3137 failure.
                throw PoiLibFailureException("POS Abort", 3137)
            }

            // The final clear has been acknowledged, so the stored result is emitted now and the
            // state ends.
            Status.WAITING_FOR_FINAL_DISPLAY_CLEAR -> {
                this.status = Status.INACTIVE
                this.setEvent(pendingCompletePoiEvent)
                this.setNextState(OnlineState(context))
            }
            // After a custom tip is chosen and the screen is blank, the reader is asked for a
            // monetary keypad entry, which handleReadKeypad answers.
            Status.WAITING_CLEAR_FOR_CUSTOM_TIP -> {
                this.status = Status.WAITING_FOR_NUMERIC_INPUT
                context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.ENTER_TIP_AMOUNT)
                context.writeMessage(
                    RamMessage.ReadKeypad(
                        RamMessage.KeypadType.Monetary,
                        FormUtil.getCustomTipPayload()
                    )
                )
            }
            else -> throw PoiLibFailureException("TipPromptState unexpected status: $status")
        }
    }

    private fun handleDataFileCommand(deviceMessage: RamMessage) {
        val messageStatus = deviceMessage.messageStatus
        when (this.status) {
            // A read error on the localized file retries once with the default path, while success
            // parses the form and clears the screen, which leads to the menu.
            Status.READ_FORM_LOCALIZED -> {
                if (messageStatus is RamStatus.RamError) {
                    this.status = Status.READ_FORM_DEFAULT
                    context.writeMessage(RamMessage.DataFileCommand.ReadDataFile("/HOST/$TIP_PROMPT_FORM".uppercase(
                        Locale.ROOT)))
                } else {
                    this.status = Status.WAITING_CLEAR_FOR_TIP_PROMPT
                    form = RamForm.parse(deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset()))
                    context.writeMessage(RamMessage.Display.Clear)
                }
            }
            // A failed default read means no tip form is available, and the prompt fails.
            Status.READ_FORM_DEFAULT -> {
                if (messageStatus is RamStatus.RamError) {
                    throw PoiLibFailureException("Tip prompt form not found: $TIP_PROMPT_FORM")
                }
                this.status = Status.WAITING_CLEAR_FOR_TIP_PROMPT
                form = RamForm.parse(deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset()))
                context.writeMessage(RamMessage.Display.Clear)
            }
            else -> {
                //Nothing to do here for now!
            }
        }
    }

    private fun handleConfirmationPromptEcrScreen(deviceMessage: RamMessage) {
        // The first response byte identifies the key pressed, and for Enter the second byte holds
        // the zero-based menu row, where rows 0 to 2 are the presets and row 3 is the custom
        // amount.
        val buttonPressed = deviceMessage.deviceResponse[0]

        when (RamMessage.RamInputType.getInputType(buttonPressed.toInt())) {
            RamMessage.RamInputType.CancelKey -> {
                // Cancel on the menu counts as declining a tip, so it completes with 0.00 rather
                // than aborting.
                finishAndSendData(BigDecimal.ZERO)
            }
            RamMessage.RamInputType.EnterKey -> {
                val optionSelected = deviceMessage.deviceResponse[1]
                // Any row other than 0 to 3 leaves the status unchanged and sends nothing.
                when (optionSelected.toInt()) {
                    0 -> sendTipPresetAmount(promptForTipRequest!!.tip1)
                    1 -> sendTipPresetAmount(promptForTipRequest!!.tip2)
                    2 -> sendTipPresetAmount(promptForTipRequest!!.tip3)
                    3 -> {
                        status = Status.WAITING_CLEAR_FOR_CUSTOM_TIP
                        context.writeMessage(RamMessage.Display.Clear)
                    }
                    else -> Unit
                }
            }
            else -> throw PoiLibFailureException("Unexpected button: ${RamMessage.RamInputType.getInputType(buttonPressed.toInt()).name}")
        }
    }

    private fun handleReadKeypad(deviceMessage: RamMessage) {
        // Keypad replies are only accepted after the custom-tip screen has been requested.
        if (status === Status.WAITING_FOR_NUMERIC_INPUT) {
            val customTipAmount: String = deviceMessage.deviceResponse.parseAsString(Charset.defaultCharset())
            handleCustomTipAmount(customTipAmount)
        } else {
            throw PoiLibFailureException("Unexpected message: " + deviceMessage.javaClass.simpleName)
        }
    }

    private fun handleCustomTipAmount(amount: String) {
        var customAmount = BigDecimal.ZERO
        try {
            // The keypad text is read as minor units, so "1250" becomes 1250.0f, is divided by 100
            // to 12.5, and finishAndSendData turns that into 12.50, while text that is not a
            // number falls through as zero.
            val amountAsFloat = amount.toFloat()
            customAmount = BigDecimal(amountAsFloat.div(100.0f).toDouble())
        } catch (e: NumberFormatException) {
            //Ignore and return zero
        }

        finishAndSendData(customAmount)
    }

    /**
     * Presets are whole percentages taken from the request, and baseAmount must be non-null when
     * this runs.
     */
    private fun sendTipPresetAmount(value: Int) {
        // The preset is a percentage of the base amount: a base of 40.00 with a preset of 15 gives
        // 6.0000, sent as 6.00.
        val calculatedTip:BigDecimal = BigDecimal(promptForTipRequest!!.baseAmount!!.toString())
            .multiply(BigDecimal.valueOf(value.toLong())).movePointLeft(2)
        finishAndSendData(calculatedTip)
    }

    private fun finishAndSendData(tipAmount: BigDecimal) {
        // The status changes before the clear is written, so its acknowledgement reaches the
        // WAITING_FOR_FINAL_DISPLAY_CLEAR branch.
        this.status = Status.WAITING_FOR_FINAL_DISPLAY_CLEAR

        // Scale 2 with HALF_UP turns a preset result such as 6.0000 into 6.00 and 1.125 into 1.13.
        pendingCompletePoiEvent = RequestCompletePoiEvent(
            RequestCompletePoiEvent.ResultType.TIP_COMPLETE,
            tipAmount.setScale(2, RoundingMode.HALF_UP)
        )

        context.writeMessage(RamMessage.Display.Clear)
    }

    companion object {
        /**
         * The form file name is appended to "/HOST/" with or without a language prefix, and the
         * placeholder keys below are the markers in that form that get replaced with the preset
         * percentages.
         */
        private const val TIP_PROMPT_FORM = "ChkTip.txt"
        private const val TIP_OPTION_1_PLACEHOLDER = "TIPAMOUNT1"
        private const val TIP_OPTION_2_PLACEHOLDER = "TIPAMOUNT2"
        private const val TIP_OPTION_3_PLACEHOLDER = "TIPAMOUNT3"
    }
}
