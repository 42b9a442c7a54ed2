/*
 * Walks a connected card reader through setup, one request at a time, and then hands control to
 * the online state. A lane-open or device-info request from the POS calls initializeDevice. Each
 * reader reply comes back through handleDeviceMessage, which retries or rejects errors and then
 * calls nextDeviceMessage. That method handles the reply to the step named by status, sends the
 * next request and returns the status that names the reply now awaited. Steps that do not apply
 * are passed over by skipToNextStep, which feeds a null message back into the same dispatcher. A
 * device-info run ends with a DEVICE_INFO_COMPLETE event, and a lane-open run ends in
 * transitionToOnline.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.ROAM_SDK_VERSION
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.data.DeviceTerminalCapabilities
import com.valrefen.rua.data.ReaderVersionInfo
import com.valrefen.rua.log
import com.roam.roamreaderunifiedapi.ConfigurationManager
import com.roam.roamreaderunifiedapi.constants.ApplicationSelectionOption
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.LanguageCode
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ResponseCode
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier
import com.roam.roamreaderunifiedapi.data.PublicKey

/**
 * The answer a poll is given when the reader does not reply in time.
 */
private val FAILED_POLL_MSG = mapOf(
    Parameter.Command to Command.BatteryInfoWithChargingStatus,
    Parameter.ResponseCode to ResponseCode.Error,
    Parameter.ErrorCode to ErrorCode.TimeoutExpired
)

/**
 * Offline state of the reader flow; both the POS entry point and the device entry point read and
 * write the same status field and retry flags.
 */
internal class RuaOfflineState(context: RuaContext) : RuaAbstractState(context) {
    // Apart from INACTIVE, POLLING and DOL_RECOVERY, each value names the request whose reply is
    // awaited, and nextDeviceMessage maps it to the next request in the setup chain.
    enum class Status {
        INACTIVE,
        POLLING,
        READING_VERSION,
        GETTING_DEVICE_STATS,
        READ_KSN_INFO,
        READING_DEVICE_CAPABILITIES,
        CLEARING_APPLICATION_IDS,
        CLEARING_PUBLIC_KEYS,
        SUBMITTING_APP_IDS_CONTACT,
        SUBMITTING_APP_IDS_CLESS,
        SUBMITTING_PUBLIC_KEY,
        SETTING_AMOUNT_DOL_CONTACT,
        SETTING_ONLINE_DOL_CONTACT,
        SETTING_RESPONSE_DOL_CONTACT,
        SETTING_ONLINE_DOL_CLESS,
        SETTING_RESPONSE_DOL_CLESS,
        SETTING_TRANSACTION_CONFIG_CLESS,
        ENABLING_CLESS,
        SET_AID_SELECTION,
        SET_USER_INTERFACE_OPTIONS,
        DOL_RECOVERY
    }

    // Readable from outside but written only by this class; after each handled message it holds
    // the step whose reply is pending, or INACTIVE when nothing is pending.
    var status: Status = Status.INACTIVE
        private set

    private val configurationManager: ConfigurationManager = context.configurationManager
    // Chosen only when a lane-open or device-info request arrives while INACTIVE: true continues
    // past capabilities into the full AID, key and DOL setup, and false stops after capabilities
    // and reports device info.
    private var goToOnlineState = false
    // Allows at most one resend of a cancelled capabilities call; it is cleared when the KSN reply
    // arrives, just before capabilities are requested.
    private var attemptedCapabilitiesReplay = false
    // Allows at most one resend of a failed version read; initializeDevice clears it on every
    // fresh start.
    private var attemptedReadVersionReplay = false
    // This class only ever sets it to true, so a second DOL error in the same instance resets the
    // device; getErrorState builds a new instance that starts at false.
    private var hasAttemptedRecovery = false
    // Assigned in initializeDeviceConfiguration when the capabilities reply arrives, and the
    // submit helpers read them, so using them before that point throws
    // UninitializedPropertyAccessException.
    private lateinit var publicKeyIterator: Iterator<PublicKey>
    private lateinit var contactAidIterator: Iterator<ApplicationIdentifier>
    private lateinit var clessAidIterator: Iterator<ApplicationIdentifier>

    init {
        context.logger.d("Transitioned back into RuaOfflineState")
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when(posMessage.type) {
            PosRequestMessageType.OPEN_LANE -> {
                // The mode is set only when idle, so a repeated request during setup cannot change
                // the mode of the run in progress; initializeDevice then ignores that repeated
                // request.
                if (status == Status.INACTIVE) goToOnlineState = true
                status = initializeDevice()
            }
            PosRequestMessageType.DEVICE_INFO -> {
                if (status == Status.INACTIVE) goToOnlineState = false
                status = initializeDevice()
            }
            // Polling starts only from INACTIVE; its battery reply or timeout is finished in
            // handleDeviceMessage.
            PosRequestMessageType.POLL_DEVICE -> pollDevice()
            PosRequestMessageType.CLOSE_LANE -> {
                val infoMsg = when {
                    status == Status.INACTIVE -> "Lane already closed."
                    else -> "Ignoring close lane request while opening the lane."
                }
                sendInfoEventAndLog(infoMsg)
            }
            PosRequestMessageType.CANCEL -> sendInfoEventAndLog("Ignoring cancel event.")
            PosRequestMessageType.FILE_WRITE -> {
                // The request is handed on before the state switch so that the file-write state
                // can pick it up.
                passPosRequestMessageToNextState(posMessage)
                setNextState(RuaFileWriteState(context, false))
            }
            // The reply to this reset comes back as a ResetDevice command, which
            // handleDeviceMessage maps to INACTIVE.
            PosRequestMessageType.REBOOT -> context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                passPosRequestMessageToNextState(posMessage)
                setNextState(RuaFileReadState(context, this))
            }
            else -> super.handlePosMessage(posMessage)
        }
        logStatus(status.name)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        // A resend consumes this reply; the new request's reply will come back through this method
        // with status unchanged.
        if (attemptErrorResends(deviceMessage)) {
            return
        }

        // During polling no reply throws, so a failed battery reply can be reported as an event.
        // Battery replies are also exempt in other states, so a late poll reply reaches the branch
        // that ignores it.
        if (status != Status.POLLING) {
            if (deviceMessage.command() != Command.BatteryInfoWithChargingStatus) {
                deviceMessage.throwExceptionIfError(context, this)
            }
        }


        // The order of the branches matters: a DOL error is checked before the cancel, removal and
        // command branches. The value chosen here overwrites any status that helper methods wrote
        // along the way.
        status = when {
            deviceMessage.isDolCommandError -> dolRecovery()
            // we should not cancel while in an offline state
            deviceMessage.isCancelResponse -> {
                sendInfoEventAndLog("Ignoring cancel request in offline state.")
                status
            }
            deviceMessage.isDeviceRemovedResponse -> {
                handleDeviceRemovedEvent()
                Status.INACTIVE
            }
            deviceMessage.command() == Command.BatteryInfoWithChargingStatus -> {
                if (status == Status.POLLING) {
                    // Cancels the pending timeout so that FAILED_POLL_MSG is not also delivered
                    // after a real reply has come in.
                    context.stopPendingFailureAction()
                    val event: PoiEvent =
                        if (!deviceMessage.isSuccess()) {
                            // A real failure and the timeout map (ResponseCode.Error) both end up
                            // here, so both give the same 3120 error event.
                            ErrorPoiEvent("Device is unavailable", 3120)
                        } else {
                            context.updateBatteryInfo(deviceMessage)
                            RequestCompletePoiEvent(
                                RequestCompletePoiEvent.ResultType.POLL_COMPLETE,
                                "Device is available"
                            )
                        }
                    setEvent(event)
                    Status.INACTIVE
                } else {
                    logger.i("Ignoring late polling response!")
                    status
                }
            }
            deviceMessage.command() == Command.ResetDevice -> {
                deviceMessage.log(context.logger)
                Status.INACTIVE
            }
            // This stop reply answers the stop command sent by dolRecovery, so the whole setup
            // starts again from the version read.
            deviceMessage.command() == Command.EMVTransactionStop
                    && status == Status.DOL_RECOVERY -> {
                status = Status.INACTIVE // initializeDevice only starts from INACTIVE
                initializeDevice()
            }
            deviceMessage.command() == Command.EMVTransactionStop
                    && status == Status.INACTIVE -> {
                // skipToNextStep sets SETTING_AMOUNT_DOL_CONTACT, which nextDeviceMessage maps to
                // setContactOnlineDOL. The run therefore resumes at the contact online DOL and
                // goes on to the online state without resubmitting AIDs or keys.
                skipToNextStep(Status.SETTING_AMOUNT_DOL_CONTACT)
            }
            else -> nextDeviceMessage(deviceMessage)
        }
        logStatus(status.name)
    }

    // A fresh instance resets status, mode and all retry flags.
    override fun getErrorState(): RuaOfflineState = RuaOfflineState(context)

    private fun initializeDevice() : Status {
        val newStatus: Status
        // Starts only from INACTIVE; in any other state the request is logged and the current
        // status is kept.
        if(status == Status.INACTIVE) {
            logger.i("Using Ingenico RUA SDK: $ROAM_SDK_VERSION")
            // If we re-enter this status, set flag to false so that we can reattempt this if needed again.
            attemptedReadVersionReplay = false
            // Its reply is handled by the READING_VERSION branch of nextDeviceMessage, or by
            // attemptErrorResends if it failed.
            configurationManager.readVersion(context.ruaMessageResponseHandler)
            newStatus = Status.READING_VERSION
        } else {
            sendInfoEventAndLog("Ignoring open lane request while opening the lane.")
            newStatus = status
        }
        return newStatus
    }

    private fun pollDevice() {
        if(status == Status.INACTIVE) {
            status = Status.POLLING
            // The request is sent first and the timeout is armed after it; the 10L is passed to
            // setPendingFailureAction as it stands.
            context.deviceManager.getBatteryLevelWithChargingStatus(context.ruaMessageResponseHandler)
            // Report a failed poll if the device does not answer in time
            context.setPendingFailureAction(10L) {
                // The timeout injects FAILED_POLL_MSG into the normal response handler, so it
                // takes the same path as a real failed battery reply.
                context.ruaMessageResponseHandler.onResponse(FAILED_POLL_MSG)
            }
        } else {
            logger.i("Ignoring poll request while in status: ${status.name}")
        }
    }

    /**
     * Disconnecting at any point during the transaction
     * may cause future transactions to fail with cancellation on ReadCapabilities or ReadVersion
     *
     * @return true if we should resend the request
     *         false otherwise
     */
    private fun attemptErrorResends(deviceMessage: RuaMessage): Boolean {

        // All four conditions must hold: status READING_DEVICE_CAPABILITIES, a failed reply, the
        // command ReadCapabilities and a cancel response. For example, a first cancel sets the
        // flag, resends and returns true, and a second cancel throws error 3121.
        if(status == Status.READING_DEVICE_CAPABILITIES
            && !deviceMessage.isSuccess()
            && deviceMessage.command() == Command.ReadCapabilities
            && deviceMessage.isCancelResponse
        ) {
            if (attemptedCapabilitiesReplay) {
                throw PoiLibFailureException("Cannot do device capabilities call. Please try reconnecting the device!", 3121)
            } else {
                // Log and try again
                logger.w("Got cancellation on device capabilities call. Likely the device was disconnected earlier during a transaction!")
                attemptedCapabilitiesReplay = true
                configurationManager.getDeviceCapabilities(context.ruaMessageResponseHandler)
                return true
            }
        } else if (status == Status.READING_VERSION && !deviceMessage.isSuccess()) {
            when {
                attemptedReadVersionReplay -> throw PoiLibFailureException("Cannot do device read version call. Please try reconnecting the device!", 3121)
                else -> {
                    // Try again
                    configurationManager.readVersion(context.ruaMessageResponseHandler)
                    attemptedReadVersionReplay = true
                    return true
                }
            }
        }
        return false
    }

    /**
     * Linear flow depending on the status
     * @return the status after sending the next request
     */
    private fun nextDeviceMessage(deviceMessage : RuaMessage?): Status {
        // deviceMessage is dereferenced with !! only in branches reached by real replies; every
        // status that skipToNextStep passes in maps to a branch that ignores the message, so null
        // is never dereferenced on that path.
        return when (status) {
            Status.READING_VERSION -> {
                handleReaderVersionInfo(deviceMessage!!)
                getDeviceStatistics()
            }
            Status.GETTING_DEVICE_STATS -> retrieveKSN()
            Status.READ_KSN_INFO -> {
                logger.i("KSN: ${deviceMessage!!.data[Parameter.KSN]}")
                // Cleared just before the capabilities request so that each pass gets its own
                // single retry.
                attemptedCapabilitiesReplay = false
                getDeviceCapabilities()
            }
            Status.READING_DEVICE_CAPABILITIES -> {
                // Capabilities are stored and the configuration and iterators are built before the
                // mode decides whether setup goes on, so a device-info run also loads the
                // configuration.
                handleDeviceCapabilities(deviceMessage!!)
                initializeDeviceConfiguration()
                handleDeviceCapabilitiesComplete()
            }
            Status.CLEARING_APPLICATION_IDS -> clearPublicKeys()
            Status.CLEARING_PUBLIC_KEYS -> beginAidSubmit()
            Status.SUBMITTING_APP_IDS_CONTACT -> continueContactAidsSubmit()
            Status.SUBMITTING_APP_IDS_CLESS -> continueClessAidsSubmit()
            Status.SUBMITTING_PUBLIC_KEY -> continueSubmitPublicKey()
            Status.SETTING_AMOUNT_DOL_CONTACT -> setContactOnlineDOL()
            Status.SETTING_ONLINE_DOL_CONTACT -> setContactResponseDOL()
            Status.SETTING_RESPONSE_DOL_CONTACT -> setClessOnlineDOL()
            Status.SETTING_ONLINE_DOL_CLESS -> setClessResponseDOL()
            Status.SETTING_RESPONSE_DOL_CLESS -> setClessTransactionOptions()
            Status.SETTING_TRANSACTION_CONFIG_CLESS -> enableContactless()
            Status.ENABLING_CLESS -> setAidSelection()
            Status.SET_AID_SELECTION -> setUserInterfaceOptions()
            Status.SET_USER_INTERFACE_OPTIONS -> transitionToOnline()
            else -> {
                // Reached for INACTIVE, POLLING or DOL_RECOVERY when the reply matched none of the
                // earlier branches.
                handleUnknownMessageEvent(deviceMessage!!)
                status
            }
        }
    }

    /**
     * Attempt to recover from a corrupted DOL object.
     * This sends a transaction stop; its response restarts the reading version flow.
     *
     * This should not infinitely retry - on a second failure the device is reset.
     */
    private fun dolRecovery() : Status {
        // The first DOL error sends a transaction stop and waits in DOL_RECOVERY; its stop reply
        // restarts initialization in handleDeviceMessage.
        return if (!hasAttemptedRecovery) {
            hasAttemptedRecovery = true
            context.logger.e("DOL error. Trying to recover")
            val map = RuaParameterHelper.createTransactionStopInputMap()
            context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
            Status.DOL_RECOVERY
        }
        else {
            context.logger.e("Device can not configure DOL and needs to be reset")
            context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
            // After the reset the device is treated as removed, and the current status is returned
            // unchanged.
            context.onDeviceRemoved()
            status
        }
    }

    /**
     * Parses the device version info and attaches to the current device instance.
     */
    private fun handleReaderVersionInfo(deviceMessage: RuaMessage) {
        // If the parameter is missing, Kotlin's toString on a null value gives the text "null",
        // and that text is what gets parsed.
        val readerVersionInfo =
            deviceMessage.data[Parameter.ReaderVersionInfo].toString()
        val versionInfo = ReaderVersionInfo.parse(readerVersionInfo)
        context.ruaDevice.props.attachDeviceData(versionInfo)
    }

    private fun getDeviceStatistics() : Status {
        context.deviceManager.getDeviceStatistics(context.ruaMessageResponseHandler)
        return Status.GETTING_DEVICE_STATS
    }

    private fun retrieveKSN() : Status {
        configurationManager.retrieveKSN(context.ruaMessageResponseHandler)
        return Status.READ_KSN_INFO
    }

    private fun getDeviceCapabilities()  : Status {
        configurationManager.getDeviceCapabilities(context.ruaMessageResponseHandler)
        return Status.READING_DEVICE_CAPABILITIES
    }

    private fun handleDeviceCapabilities(deviceMessage: RuaMessage) {
        val deviceCapabilities =
            deviceMessage.data[Parameter.TerminalCapabilities]
        // The raw value is turned into a string the same way, so a missing entry arrives as
        // "null".
        val capabilities = DeviceTerminalCapabilities(deviceCapabilities.toString())
        context.ruaDevice.props.capabilities = capabilities
        logger.i("Device capabilities: $deviceCapabilities")
    }

    private fun initializeDeviceConfiguration() {
        // The iterators are built right after the configuration is loaded, so each setup pass
        // walks fresh lists from the start.
        context.deviceConfig.initializeConfiguration(context.applicationContext, context)
        publicKeyIterator = context.deviceConfig.publicKeys.iterator()
        contactAidIterator = context.deviceConfig.applicationIdsContact.iterator()
        clessAidIterator = context.deviceConfig.applicationIdsCless.iterator()
    }

    private fun handleDeviceCapabilitiesComplete() : Status {
        val newStatus : Status
        when {
            // A lane-open run clears the reader's AIDs, then its keys, and then submits the new
            // ones; a device-info run ends here as INACTIVE with a completion event.
            goToOnlineState -> newStatus = clearAIDSList()
            else -> {
                setEvent(
                    RequestCompletePoiEvent(
                        RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE,
                        null
                    )
                )
                newStatus = Status.INACTIVE
            }
        }
        return newStatus
    }

    private fun clearAIDSList() : Status {
        configurationManager.clearAIDSList(context.ruaMessageResponseHandler)
        return Status.CLEARING_APPLICATION_IDS
    }

    private fun clearPublicKeys() : Status {
        configurationManager.clearPublicKeys(context.ruaMessageResponseHandler)
        return Status.CLEARING_PUBLIC_KEYS
    }

    private fun beginAidSubmit() : Status {
        val newStatus: Status
        if (context.isContactConfigured()) {
            // The device type check comes before the first contact AID is sent, and it is repeated
            // on each later AID reply.
            if (!context.deviceSupported()) {
                throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
            }
            submitContactAids()
            newStatus = Status.SUBMITTING_APP_IDS_CONTACT
        } else {
            // With contact not configured, this goes straight to continueContactAidsSubmit, which
            // still checks the device type and then moves on to contactless AIDs or keys.
            newStatus = skipToNextStep(Status.SUBMITTING_APP_IDS_CONTACT)
        }
        return newStatus
    }

    /**
     * Submit all the contact AIDs.
     * Once complete, iterate over all Cless AIDs.
     */
    private fun continueContactAidsSubmit() : Status {
        if (!context.deviceSupported()) {
            throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
        }

        // One AID is sent per round trip. For example, with contact AIDs A and B, beginAidSubmit
        // sends A, its reply sends B, and B's reply finds the iterator empty and moves on to
        // contactless.
        if (context.isContactConfigured() && submitContactAids()) {
            return Status.SUBMITTING_APP_IDS_CONTACT
        } else if (context.isContactlessConfigured()) {
            submitClessAids()
            return Status.SUBMITTING_APP_IDS_CLESS
        }
        // Reached when contact AIDs are exhausted and contactless is not configured.
        return continueClessAidsSubmitPublicKey(context)
    }

    /**
     * Submit all the cless aids.
     * Once complete move onto public keys.
     */
    private fun continueClessAidsSubmit(): Status {
        if (!context.deviceSupported()) {
            throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
        }

        return when {
            context.isContactlessConfigured() -> {
                // submitClessAids returns false once the contactless list is used up, and only
                // then does setup move on to public keys.
                if (!submitClessAids()) {
                    continueClessAidsSubmitPublicKey(context)
                } else {
                    Status.SUBMITTING_APP_IDS_CLESS
                }
            }
            else-> continueClessAidsSubmitPublicKey(context)
        }
    }

    private fun continueClessAidsSubmitPublicKey(context: RuaContext): Status {
        // When any EMV reader is configured at least one key is required: an empty key list throws
        // here instead of moving on.
        if (context.isAnyEmvReaderConfigured()) {
            if (!submitPublicKey()) {
                throw PoiLibFailureException("No public keys submitted.")
            }
            return Status.SUBMITTING_PUBLIC_KEY
        } else {
            return skipToNextStep(Status.SUBMITTING_PUBLIC_KEY)
        }
    }

    /**
     * Handles moving onto next step if needed
     */
    private fun continueSubmitPublicKey() : Status {
        // Each key reply sends the next key; once the iterator is empty, or no EMV reader is
        // configured, setup goes on to the contact amount DOL.
        return when {
            context.isAnyEmvReaderConfigured() -> when {
                submitPublicKey() -> Status.SUBMITTING_PUBLIC_KEY
                else -> setContactAmountDOL()
            }
            else -> setContactAmountDOL()
        }
    }

    private fun setContactAmountDOL() : Status {
        val newStatus : Status
        // The three contact DOLs are sent in a fixed order (amount, online, response), each
        // waiting for the reply to the one before.
        if (context.isContactConfigured()) {
            configurationManager.setAmountDOL(context.deviceConfig.amountDataObjectListContact, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_AMOUNT_DOL_CONTACT
        } else {
            newStatus = skipToNextStep(Status.SETTING_AMOUNT_DOL_CONTACT)
        }
        return newStatus
    }

    private fun setContactOnlineDOL() : Status {
        val newStatus : Status
        if (context.isContactConfigured()) {
            when {
                // The device type check guards only the contact online DOL among the DOL steps.
                !context.deviceSupported() -> throw PoiLibFailureException("Unsupported device type: ${context.deviceManager.type}")
            }
            context.configurationManager.setOnlineDOL(context.deviceConfig.onlineDataObjectListContact, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_ONLINE_DOL_CONTACT
        } else {
            newStatus = skipToNextStep(Status.SETTING_ONLINE_DOL_CONTACT)
        }
        return newStatus
    }

    private fun setContactResponseDOL() : Status  {
        val newStatus : Status
        if (context.isContactConfigured()) {
            context.configurationManager.setResponseDOL(context.deviceConfig.responseDataObjectListContact, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_RESPONSE_DOL_CONTACT
        } else {
            newStatus = skipToNextStep(Status.SETTING_RESPONSE_DOL_CONTACT)
        }
        return newStatus
    }

    private fun setClessOnlineDOL() : Status {
        val newStatus : Status
        // The contactless steps (online DOL, response DOL, transaction options, enable) each run
        // only when contactless is configured and are otherwise skipped in sequence.
        if (context.isContactlessConfigured()) {
            context.configurationManager.setContactlessOnlineDOL(context.deviceConfig.onlineDataObjectListCless, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_ONLINE_DOL_CLESS
        } else {
            newStatus = skipToNextStep(Status.SETTING_ONLINE_DOL_CLESS)
        }
        return newStatus
    }

    private fun setClessResponseDOL() : Status {
        val newStatus : Status
        if (context.isContactlessConfigured()) {
            context.configurationManager.setContactlessResponseDOL(context.deviceConfig.responseDataObjectListCless, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_RESPONSE_DOL_CLESS
        } else {
            newStatus = skipToNextStep(Status.SETTING_RESPONSE_DOL_CLESS)
        }
        return newStatus
    }

    private fun setClessTransactionOptions() : Status {
        val newStatus : Status
        if (context.isContactlessConfigured()) {
            val opt = context.deviceConfig.clessTransactionOptions
            // The options are passed by position, so their order must match the parameter order of
            // configureContactlessTransactionOptions.
            context.configurationManager.configureContactlessTransactionOptions(opt.isCvmSupported, opt.isAmexSupported, opt.enableCryptogram17,
                    opt.enableOnlineCryptogram, opt.enableOnline, opt.enableMagStripe, opt.enableMagChip, opt.enableQVSDC, opt.enableMSD, opt.isDPASEmvSupported,
                    opt.isDPASMsrSupported, opt.contactlessOutcomeDisplayTime, opt.disableDiscoverIssuerScript, context.ruaMessageResponseHandler)
            newStatus = Status.SETTING_TRANSACTION_CONFIG_CLESS
        } else {
            newStatus = skipToNextStep(Status.SETTING_TRANSACTION_CONFIG_CLESS)
        }
        return newStatus
    }

    // Turn on contactless.
    private fun enableContactless() = when {
        context.isContactlessConfigured() -> {
            context.configurationManager.enableContactless(context.ruaMessageResponseHandler)
            Status.ENABLING_CLESS
        }
        else -> skipToNextStep(Status.ENABLING_CLESS)
    }

    private fun setUserInterfaceOptions() : Status {
        val newStatus : Status
        // Runs after AID selection; the timeout, language and numeric arguments are fixed here and
        // not read from deviceConfig.
        if (context.canSupportDisplay()) {
            configurationManager.setUserInterfaceOptions(30, LanguageCode.ENGLISH, 0, 1, context.ruaMessageResponseHandler)
            newStatus = Status.SET_USER_INTERFACE_OPTIONS
        } else {
            newStatus = skipToNextStep(Status.SET_USER_INTERFACE_OPTIONS)
        }
        return newStatus
    }

    private fun setAidSelection() : Status {
        val newStatus : Status
        if (context.canSupportDisplay()) {
            // Readers that can take a PIN select the application on the pin pad; other readers
            // with a display select externally. Without a display the step and the interface
            // options are both skipped.
            configurationManager.setApplicationSelectionFlag(
                if(context.canSupportPin()) ApplicationSelectionOption.PinPad else ApplicationSelectionOption.External,
                context.ruaMessageResponseHandler)
            newStatus = Status.SET_AID_SELECTION
        } else {
            newStatus = skipToNextStep(Status.SET_AID_SELECTION)
        }
        return newStatus
    }

    // Store the expected DOLs on the configuration manager.
    private fun setExpectedDOLs() {
        if (context.isContactConfigured()) {
            context.configurationManager.setExpectedAmountDOL(context.deviceConfig.amountDataObjectListContact)
            context.configurationManager.setExpectedOnlineDOL(context.deviceConfig.onlineDataObjectListContact)
            context.configurationManager.setExpectedResponseDOL(context.deviceConfig.responseDataObjectListContact)
        }
        if (context.isContactlessConfigured()) {
            context.configurationManager.setExpectedContactlessOnlineDOL(context.deviceConfig.onlineDataObjectListCless)
            context.configurationManager.setExpectedContactlessResponseDOL(context.deviceConfig.responseDataObjectListCless)
        }
    }

    // The expected DOLs are stored before the state switch, and INACTIVE is returned as this
    // state's last status after control moves online.
    private fun transitionToOnline() = setExpectedDOLs().also  {
        setNextState(RuaOnlineState(context, true, false))
        context.updateProgress(PoiDeviceProgressMessage.IDLE)
    }.run { Status.INACTIVE }

    /**
     * Skip to the next step with a null device message.
     */
    private fun skipToNextStep(inputStatus: Status) : Status {
        // Status is written before the recursive call, so a run of skipped steps collapses in one
        // call. For example, with contactless off, the contact response DOL reply leads through
        // online DOL, response DOL, options and enable in turn until setAidSelection sends a
        // request.
        status = inputStatus
        return nextDeviceMessage(null)
    }

    private fun submitPublicKey(): Boolean {
        // Returns true only when a key request was actually sent, and callers use false to mean
        // the list is exhausted.
        if (publicKeyIterator.hasNext()) {
            val publicKey = publicKeyIterator.next()
            context.logger.d(
                "Submitting Public Key. RID: ${publicKey.rid}. Checksum ${publicKey.checksum}. Index ${publicKey.caPublicKeyIndex}. Exponent ${publicKey.exponentOfPublicKey}"
            )
            configurationManager.submitPublicKey(publicKey, context.ruaMessageResponseHandler)
            return true
        }
        return false
    }

    private fun submitContactAids(): Boolean {
        if (contactAidIterator.hasNext()) {
            val applicationIdentifier = contactAidIterator.next()
            context.logger.d("Submitting Contact AID ${applicationIdentifier.aid}")
            // Each AID goes out alone in a one-element set, so its reply advances the iterator by
            // exactly one.
            configurationManager.submitAIDList(setOf(applicationIdentifier), context.ruaMessageResponseHandler)
            return true
        }
        return false
    }

    private fun submitClessAids() : Boolean{
        if (clessAidIterator.hasNext()) {
            val applicationIdentifier = clessAidIterator.next()
            context.logger.d("Submitting Cless AID: ${applicationIdentifier.aid},  RID: ${applicationIdentifier.rid}, App Selection Flag: ${applicationIdentifier.applicationSelectionFlags}, tlvData: ${applicationIdentifier.tlvData}")
            // The contactless path works the same way, one AID per request, through the
            // contactless submit call.
            configurationManager.submitContactlessAIDList(setOf(applicationIdentifier), context.ruaMessageResponseHandler)
            return true
        }
        return false
    }
}
