/*
 * Runs a RAM device's offline phase: it takes POS requests while the lane is closed, drives the
 * device through initialization and configuration loading, and then hands control to another
 * state. A POS request records a PostInitAction and, when status is INACTIVE, either sends
 * Initialize, sends SetDateTime if already initialized, or polls the device. Each device reply
 * then triggers the next command: Initialize, StopIdleScreen, DisplayText, read RAMCONFIG.INI,
 * Clear, SetDateTime, ReadCapabilities, ReadVersion, read the EMV config, the DOL chain,
 * encryption, AID auto-select, prompt files, and finally OnlineState. The status field tells which
 * step a shared reply such as Clear, StopIdleScreen or ReadLargeDataFile belongs to. The
 * readHandler field holds the file read in progress.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ByteScanner
import com.valrefen.ram.EmvConfigData
import com.valrefen.ram.RamConfig
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamPromptFile
import com.valrefen.ram.RamReadHandler
import com.valrefen.ram.RamStatus
import com.valrefen.ram.ip.IpRamDeviceProperties
import com.valrefen.ram.usb.UsbRamDeviceProperties

import java.nio.charset.Charset
import java.util.Date
import java.util.Locale

/**
 * With clearScreenOnInit the idle screen is stopped on entry; with sendLaneClosedInit the
 * lane-closed callback fires on entry. getErrorState uses true and false for these.
 */
internal class OfflineState(context: RamContext,
                            private val clearScreenOnInit: Boolean = false,
                            private val sendLaneClosedInit: Boolean = true) : AbstractRamState(context) {
    /**
     * Replaced each time a file read starts; ReadLargeDataFile replies are parsed by whichever
     * handler was assigned last.
     */
    private lateinit var readHandler: RamReadHandler
    /**
     * Chosen by runInitialization from the request type and consulted after initialization to
     * decide what runs next; it is overwritten by every initializing request, even one arriving
     * while busy.
     */
    private var postInitAction: PostInitAction = PostInitAction.OpenLane
    /**
     * Only INACTIVE lets runInitialization, REBOOT and DEVICE_FILES_INFO start work; the other
     * values route shared device replies to the right step.
     */
    private var status: Status = Status.INACTIVE
    /**
     * Holds the supported languages still to load, after the first has been taken by
     * loadLanguageFiles.
     */
    private var languagePromptIterable: Iterator<String>? = null
    /**
     * Language whose prompt file was last requested; its uppercase form keys the parsed prompts in
     * context.promptFiles.
     */
    private var currentLanguage: String? = null
    /**
     * Set only by a successful Initialize reply and never cleared here, so later requests skip
     * Initialize and start from SetDateTime.
     */
    private var initialized = false

    /**
     * If the reader is active, EMV is stopped, and the Stop reply leads to Clear. Otherwise, if
     * clearScreenOnInit is set, StopIdleScreen leads to Clear. Either way status RESET makes
     * handleClear finish with DEVICE_INFO_COMPLETE and return to INACTIVE.
     */
    override fun init() {
        when {
            context.readerActive -> {
                status = Status.RESET
                context.writeMessage(RamMessage.Emv.Stop)
            }
            clearScreenOnInit -> {
                status = Status.RESET
                context.writeMessage(RamMessage.Display.StopIdleScreen)
            }
        }

        // The callback is optional: with no deviceCallbacks nothing is reported.
        if (sendLaneClosedInit) context.deviceCallbacks?.onLaneClosed(context.device)
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.toString())

        when (posMessage.type) {
            // The result is ignored, so a request arriving while not INACTIVE only replaces
            // postInitAction and sends nothing.
            PosRequestMessageType.OPEN_LANE, PosRequestMessageType.DEVICE_INFO -> {
                runInitialization(posMessage)
            }
            PosRequestMessageType.POLL_DEVICE -> {
                // False also comes back when status is not INACTIVE, so a poll during another step
                // reports the device as unavailable (code 3120).
                if (!runInitialization(posMessage)) {
                    status = Status.INACTIVE
                    setEvent(ErrorPoiEvent("Device is unavailable", 3120))
                }
            }
            PosRequestMessageType.REBOOT -> {
                context.logger.i("Received reboot command!")
                // The reset is sent only when idle; otherwise the request is just logged.
                if (status == Status.INACTIVE) {
                    context.writeMessage(RamMessage.Reader.ResetPINPad)
                }
            }
            PosRequestMessageType.FILE_WRITE -> {
                // Before the first successful Initialize, the request is stored in
                // PostInitAction.FileWrite and replayed by onInitializeComplete once the RAM
                // config has been read.
                if (!initialized) {
                    context.logger.d("Running initialization before file write!")
                    runInitialization(posMessage)
                } else {
                    runFileWrite(posMessage)
                }
            }
            PosRequestMessageType.EMV_CONFIG -> {
                // The data must be an array of exactly two strings; element 1 is passed to
                // EmvConfigState before element 0.
                val emvConfigData = posMessage.data as Array<String>

                if (emvConfigData.size != 2) {
                    // require(false) always throws IllegalArgumentException with this message.
                    require(false) { "Invalid EMV Data" }
                } else {
                    // The request is handed over before the state switch so the next state
                    // receives it.
                    passPosRequestMessageToNextState(posMessage)
                    setNextState(EmvConfigState(context, false, emvConfigData[1], emvConfigData[0]))
                }
            }
            PosRequestMessageType.CONFIG, PosRequestMessageType.READ_CONFIG -> {
                if (!initialized) {
                    context.logger.d("Running initialization before config read/write!")
                    runInitialization(posMessage)
                } else {
                    deviceConfig(posMessage)
                }
            }
            PosRequestMessageType.DEVICE_FILES_INFO -> {
                // Ignored unless INACTIVE. A null request or null file list becomes an empty
                // array.
                if (status == Status.INACTIVE) {
                    val request = posMessage.data as PoiDeviceFilesRequest?
                    val files = request?.files?.toTypedArray() ?: arrayOf()
                    passPosRequestMessageToNextState(posMessage)
                    setNextState(FileReadState(context, false, files))
                }
            }
            PosRequestMessageType.DEVICE_REMOVED -> {
                handleDeviceRemovedEvent()
            }
            else -> {
                setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
            }
        }
    }

    /**
     * Hands the config request to DeviceConfigState; used directly when initialized, or by
     * onInitializeComplete after initialization.
     */
    private fun deviceConfig(posMessage: PosRequestMessage) {
        passPosRequestMessageToNextState(posMessage)
        setNextState(DeviceConfigState(context, false))
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        // Large file reads arrive as repeated replies, and those replies are not logged.
        if(deviceMessage !is RamMessage.DataFileCommand.ReadLargeDataFile) {
            logDeviceMessage(deviceMessage, status.toString())
        }

        when {
            // Reply to the Stop sent by init; status is RESET there, so the Clear reply ends in
            // handleClear's RESET branch.
            deviceMessage is RamMessage.Emv.Stop -> {
                context.readerActive = false
                context.writeMessage(RamMessage.Display.Clear)
            }
            deviceMessage is RamMessage.Initialize -> {
                handleInitialize(deviceMessage)
            }
            deviceMessage is RamMessage.Display.Clear -> {
                handleClear()
            }
            // SetDateTime, ReadCapabilities and ReadVersion form a fixed chain: each reply sends
            // the next command, and ReadVersion decides what follows.
            deviceMessage is RamMessage.Reader.SetDateTime -> {
                context.writeMessage(RamMessage.Reader.ReadCapabilities)
            }
            deviceMessage is RamMessage.Reader.ReadCapabilities -> {
                context.device.properties.addRamDeviceCapabilities(deviceMessage.deviceResponse)
                context.writeMessage(RamMessage.Reader.ReadVersion)
            }
            deviceMessage is RamMessage.Reader.ReadVersion -> {
                handleReadVersion(deviceMessage)
            }
            deviceMessage is RamMessage.Display.StopIdleScreen -> {
                handleStopIdleScreen()
            }
            deviceMessage is RamMessage.DisplayText -> {
                handleDisplayText()
            }
            deviceMessage is RamMessage.DataFileCommand.ReadLargeDataFile -> {
                handleReadLargeDataFile(deviceMessage)
            }
            // The DOL chain starts once an EMV config file is parsed. These are matched with ==
            // and run Amount, Online, Response, ClessResponse, ClessOnline, then the encryption
            // setup.
            deviceMessage == RamMessage.Emv.ConfigureDol.Amount -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.Online)
            }
            deviceMessage == RamMessage.Emv.ConfigureDol.Online -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.Response)
            }
            deviceMessage == RamMessage.Emv.ConfigureDol.Response -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.ClessResponse)
            }
            deviceMessage == RamMessage.Emv.ConfigureDol.ClessResponse -> {
                context.writeMessage(RamMessage.Emv.ConfigureDol.ClessOnline)
            }
            deviceMessage == RamMessage.Emv.ConfigureDol.ClessOnline -> {
                context.writeMessage(RamMessage.SetEncryptionLegacy)
            }
            deviceMessage == RamMessage.SetEncryptionLegacy -> {
                handleSetEncryptionLegacy(deviceMessage)
            }
            // The reply to the new encryption mode is not checked for errors before moving on.
            deviceMessage == RamMessage.SetEncryptionNew -> {
                context.writeMessage(RamMessage.Emv.SetAidAutoSelect(context.config.aidAutoSelect))
            }
            // Any AID auto-select reply, from either encryption branch, starts loading prompt
            // files.
            deviceMessage is RamMessage.Emv.SetAidAutoSelect -> {
                loadLanguageFiles()
            }
            // The reset reply only logs; the state stays offline.
            deviceMessage is RamMessage.Reader.ResetPINPad -> {
                context.logger.i("Device is rebooting")
            }
            deviceMessage is RamMessage.DataFileCommand.ReadDataFile -> {
                handleReadDataFile(deviceMessage)
            }
            else -> {
                setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
            }
        }
    }

    /**
     * Status returns to INACTIVE first. Only a failed Initialize during polling stops here with
     * error 3120; every other outcome goes on to read the RAM config.
     */
    private fun handleInitialize(deviceMessage: RamMessage.Initialize) {
        status = Status.INACTIVE
        val success = deviceMessage.messageStatus == RamStatus.RamSuccess
        if (success) {
            initialized = true
        } else {
            ErrorPoiEvent("Device is unavailable", 3120)
        }

        if (postInitAction is PostInitAction.Polling && !success) {
            setEvent(ErrorPoiEvent("Device is unavailable", 3120))
        } else {
            // READ_RAM_CONFIG makes the StopIdleScreen reply show the loading text, and that
            // text's reply starts the RAMCONFIG.INI read.
            status = Status.READ_RAM_CONFIG
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
    }

    /**
     * Clear replies close two flows: RESET ends the reset started by init, and either RAM config
     * status means the config was parsed or defaulted, so post-init work begins. Other statuses
     * ignore the reply.
     */
    private fun handleClear() {
        when (status) {
            Status.RESET -> {
                status = Status.INACTIVE
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
                context.logger.d("Device ready")
            }
            Status.READ_RAM_CONFIG, Status.READ_RAM_CONFIG_LEGACY -> {
                status = Status.INACTIVE
                onInitializeComplete()
            }
            else -> {}
        }
    }

    /**
     * Stores the version details, then opens the lane by loading the EMV config, or answers a
     * device-info request. Any other action throws with code 3130.
     */
    private fun handleReadVersion(deviceMessage: RamMessage.Reader.ReadVersion) {
        setDeviceProperties(deviceMessage)
        when (postInitAction) {
            PostInitAction.OpenLane -> {
                // Load all the configs and prompts for the device
                status = Status.READ_EMV_XML_CONFIG
                readHandler = RamReadHandler(context, "/HOST/EMVCONFIG.XML")
                readHandler.start()
                context.logger.i("Reading EMV XML Config file off device!")
            }
            PostInitAction.DeviceInfo -> {
                // Return info requested
                status = Status.INACTIVE
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null))
            }
            else -> throw PoiLibFailureException("Got unexpected PostInitAction!", 3130)
        }
    }

    /**
     * RESET is the clearScreenOnInit path from init and READ_RAM_CONFIG follows a successful
     * initialization; any other status returns without sending anything.
     */
    private fun handleStopIdleScreen() {
        val message = when (status) {
            Status.RESET -> RamMessage.Display.Clear
            Status.READ_RAM_CONFIG -> RamMessage.DisplayText(context.config.language.loading())
            else -> return
        }
        context.writeMessage(message)
    }

    /**
     * The reply to the loading text starts the RAM config read, first trying the uppercase file
     * name.
     */
    private fun handleDisplayText() {
        if (status == Status.READ_RAM_CONFIG) {
            readHandler = RamReadHandler(context, "/HOST/RAMCONFIG.INI")
            readHandler.start()
            context.logger.i("Reading RAMConfig file off device!")
        }
    }

    /**
     * A null parse result returns without acting; a thrown exception goes to
     * handleParseReadResponseError, which may start a fallback read.
     */
    private fun handleReadLargeDataFile(deviceMessage: RamMessage.DataFileCommand.ReadLargeDataFile) {
        val fileContents = try {
            readHandler.parseReadResponse(deviceMessage)
        } catch (ex: Exception) {
            handleParseReadResponseError(deviceMessage, ex)
            return
        } ?: return

        when (status) {
            Status.READ_RAM_CONFIG, Status.READ_RAM_CONFIG_LEGACY -> {
                try {
                    // parse ram config file
                    context.config = RamConfig.parse(fileContents)
                    context.config.logConfig(context.logger) // print to log
                } catch (ex: Exception) {
                    // something wrong with the ramconfig.ini file so go back to the default config
                    context.config = RamConfig.DEFAULT
                    throw PoiLibFailureException("Failed to parse RAMCONFIG.INI", 3130, ex)
                }
                // The Clear reply reaches handleClear while status is still a RAM config status,
                // which calls onInitializeComplete.
                context.writeMessage(RamMessage.Display.Clear)
            }
            Status.READ_EMV_XML_CONFIG, Status.READ_EMV_XML_CONFIG_LEGACY -> {
                try {
                    // parse xml config file
                    context.configData = EmvConfigData.parseEmvXmlConfig(fileContents)
                } catch (ex: Exception) {
                    throw PoiLibFailureException("Failed to parse EMVCONFIG.XML", 3130, ex)
                }
                // The XML and INI paths both end by starting the DOL chain.
                context.writeMessage(RamMessage.Emv.ConfigureDol.Amount)
            }
            Status.READ_EMV_INI_CONFIG -> {
                try {
                    // parse ini config file
                    context.configData = EmvConfigData.parseEmvIniConfig(fileContents)
                } catch (ex: Exception) {
                    throw PoiLibFailureException("Failed to parse EMV.INI", 3130, ex)
                }
                context.writeMessage(RamMessage.Emv.ConfigureDol.Amount)
            }
            else -> {}
        }
    }

    /**
     * Fallback order: RAMCONFIG.INI, then ramconfig.ini, then the default config; EMVCONFIG.XML,
     * then emvconfig.xml, then EMV.INI. Only the file name is lowercased; the /HOST/ prefix stays
     * as it is.
     */
    private fun handleParseReadResponseError(deviceMessage: RamMessage.DataFileCommand.ReadLargeDataFile, ex: Exception) {
        when (status) {
            Status.READ_RAM_CONFIG -> {
                status = Status.READ_RAM_CONFIG_LEGACY
                readHandler = RamReadHandler(context, "/HOST/" + "RAMCONFIG.INI".lowercase(
                    Locale.ROOT))
                readHandler.start()
                context.logger.i("Reading legacy lowercase RAMConfig file off device!")
            }
            // Status stays READ_RAM_CONFIG_LEGACY so the Clear reply still leads handleClear to
            // onInitializeComplete.
            Status.READ_RAM_CONFIG_LEGACY -> {
                // something wrong with the devices ramconfig.ini file so go back to the default config
                context.config = RamConfig.DEFAULT
                context.logger.w("File ${deviceMessage.path} could not be read.  Using default RAMConfig.")
                context.writeMessage(RamMessage.Display.Clear)
            }
            Status.READ_EMV_XML_CONFIG -> {
                status = Status.READ_EMV_XML_CONFIG_LEGACY
                readHandler = RamReadHandler(context, "/HOST/" + "EMVCONFIG.XML".lowercase(
                    Locale.ROOT))
                readHandler.start()
                context.logger.i("Reading legacy lowercase EMV XML Config file off device!")
            }
            Status.READ_EMV_XML_CONFIG_LEGACY -> {
                // something wrong with the devices xml config file so read the ini config file
                context.logger.w("File ${deviceMessage.path} could not be read.  Attempting to read EMV.INI.")
                status = Status.READ_EMV_INI_CONFIG
                readHandler = RamReadHandler(context, "/HOST/EMV.INI")
                readHandler.start()
            }
            else -> {
                context.logger.e("File ${deviceMessage.path} could not be read. Please reload PAL settings.")
                val msg = "File ${deviceMessage.path} could not be read.  Please reload PAL settings."
                throw PoiLibFailureException(msg, 3130, ex)
            }
        }
    }

    /**
     * An error reply to legacy encryption leads to trying the new mode; success goes straight to
     * AID auto-select with the configured value.
     */
    private fun handleSetEncryptionLegacy(deviceMessage: RamMessage) {
        if (deviceMessage.messageStatus.isError) {
            context.logger.i("Legacy mode invalid, trying new encryption")
            context.writeMessage(RamMessage.SetEncryptionNew)
        } else {
            context.logger.i("Legacy mode valid")
            context.writeMessage(RamMessage.Emv.SetAidAutoSelect(context.config.aidAutoSelect))
        }
    }

    /**
     * A successful reply is split into prompts: the first byte is skipped, and the rest is read
     * one zero-terminated string at a time until all is consumed. An error reply stores nothing
     * for that language, but loading still continues.
     */
    private fun handleReadDataFile(deviceMessage: RamMessage.DataFileCommand.ReadDataFile) {
        if (!deviceMessage.messageStatus.isError) {
            val byteScanner = ByteScanner(deviceMessage.deviceResponse, Charset.defaultCharset())
            // skip the first byte
            byteScanner.readByte()
            val promptsList = mutableListOf<String>()
            while (!byteScanner.hasReadAll()) {
                val prompt = byteScanner.readUntilByte(0).parseAsString(Charset.defaultCharset())
                promptsList.add(prompt)
            }

            // Set by loadLanguageFiles or the branch below before each read, so it matches the
            // file whose reply is being handled.
            val namedPrompt = currentLanguage!!.uppercase(Locale.ROOT)
            val promptFile = RamPromptFile(namedPrompt, promptsList)
            context.promptFiles[namedPrompt] = promptFile
        }

        // Requests the next language's file; once the iterator is exhausted the device goes
        // online.
        val languageIterator = languagePromptIterable
        if (languageIterator != null && languageIterator.hasNext()) {
            currentLanguage = languageIterator.next()
            // The whole path is uppercased, so a language "en" is read from "/HOST/PROMPT.EN".
            val languagePath = "/HOST/PROMPT.$currentLanguage".uppercase(Locale.ROOT)
            context.writeMessage(RamMessage.DataFileCommand.ReadDataFile(languagePath))
        } else {
            // time to go online, our next state
            setNextState(OnlineState(context, true))
        }
    }

    /**
     * Requires at least one supported language, since the first is taken with next() without a
     * hasNext() check.
     */
    private fun loadLanguageFiles() {
        val iterator = context.config.supportedLanguages.iterator()
        status = Status.LOAD_LANGUAGE_FILES

        currentLanguage = iterator.next()
        val languagePath = "/HOST/PROMPT.$currentLanguage".uppercase(Locale.ROOT)
        context.writeMessage(RamMessage.DataFileCommand.ReadDataFile(languagePath))

        // Stored after the first language is taken, so handleReadDataFile sees only the remaining
        // ones.
        languagePromptIterable = iterator
    }

    /**
     * A fresh instance starts uninitialized, clears the screen on entry and does not report the
     * lane as closed again.
     */
    override fun getErrorState(): DeviceState<RamMessage> = OfflineState(context, true, false)

    /* Methods to support initialization and the postInitAction variable */

    private fun runInitialization(posMessage: PosRequestMessage): Boolean {
        // Only these request types can initialize; any other throws.
        postInitAction = when(posMessage.type) {
            PosRequestMessageType.OPEN_LANE -> PostInitAction.OpenLane
            PosRequestMessageType.DEVICE_INFO -> PostInitAction.DeviceInfo
            PosRequestMessageType.POLL_DEVICE -> PostInitAction.Polling
            PosRequestMessageType.FILE_WRITE -> PostInitAction.FileWrite(posMessage)
            PosRequestMessageType.CONFIG, PosRequestMessageType.READ_CONFIG -> PostInitAction.Config(posMessage)
            else -> throw PoiLibFailureException("Unexpected request for initialization!")
        }

        // Already initialized: skips Initialize and starts at SetDateTime, then falls through to
        // return false. Polling: returns the poll result without initializing. Otherwise: sends
        // Initialize and returns true. When not INACTIVE, nothing is sent and false is returned.
        if (status == Status.INACTIVE) {
            if(initialized && postInitAction != PostInitAction.Polling) {
                status = Status.INITIALIZE
                context.writeMessage(RamMessage.Reader.SetDateTime(Date()))
            } else if(postInitAction == PostInitAction.Polling) {
                return context.pollDevice()
            } else {
                context.writeMessage(RamMessage.Initialize)
                return true
            }
        }

        return false
    }

    /**
     * Called from handleClear once the RAM config is settled. OpenLane and DeviceInfo continue
     * through SetDateTime to ReadVersion; file write and config requests are replayed from the
     * stored message.
     */
    private fun onInitializeComplete() {
        when (postInitAction) {
            PostInitAction.OpenLane, PostInitAction.DeviceInfo -> {
                // set the reader's date and time
                context.writeMessage(RamMessage.Reader.SetDateTime(Date()))
            }
            PostInitAction.Polling -> {
                context.logger.d("Sending back polling response!")
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
            }
            is PostInitAction.FileWrite -> {
                // postInitAction is a mutable property, so the when branch cannot smart-cast it
                // and an explicit cast is needed.
                runFileWrite((postInitAction as PostInitAction.FileWrite).message)
            }
            is PostInitAction.Config -> {
                deviceConfig((postInitAction as PostInitAction.Config).message)
            }
        }
    }

    /**
     * Status is reset so this instance is idle if it is used again.
     */
    private fun runFileWrite(posMessage: PosRequestMessage) {
        passPosRequestMessageToNextState(posMessage)
        setNextState(FileWriteState(context, false))
        status = Status.INACTIVE
    }

    /**
     * Adds the ReadVersion response to the device properties, then logs the common fields and
     * those of the connection type.
     */
    private fun setDeviceProperties(deviceMessage: RamMessage) {
        val deviceProperties = context.device.properties
        deviceProperties.addRamDeviceVersion(deviceMessage.deviceResponse)
        context.logger.i("Device ConnectionType ${deviceProperties.connectionType}")
        context.logger.i("Device Driver Version ${deviceProperties.driverVersion}")
        context.logger.i("Device Firmware Version ${deviceProperties.firmwareVersion}")
        context.logger.i("Device Manufacturer Name ${deviceProperties.manufacturerName}")
        context.logger.i("Device Name ${context.device.properties.name}")
        context.logger.i("Device Product Name ${deviceProperties.productName}")
        context.logger.i("Device Serial Number ${deviceProperties.serialNumber}")
        context.logger.i("Device Serial Number 2 ${deviceProperties.serialNumber2}")
        when (deviceProperties) {
            is UsbRamDeviceProperties -> {
                context.logger.i("Device Pid ${deviceProperties.pid}")
                context.logger.i("Device Product ${deviceProperties.product}")
                context.logger.i("Device Rev ${deviceProperties.rev}")
                context.logger.i("Device Vid ${deviceProperties.vid}")
            }
            is IpRamDeviceProperties -> {
                context.logger.i("Host ${deviceProperties.host}")
                context.logger.i("Port ${deviceProperties.port}")
            }
        }
        context.logger.d("Device ready")
    }

    /**
     * The objects are singletons compared by equality. FileWrite and Config keep the original
     * request so it can be replayed after initialization.
     */
    private sealed class PostInitAction {
        object OpenLane: PostInitAction()
        object DeviceInfo: PostInitAction()
        object Polling: PostInitAction()
        class FileWrite(val message: PosRequestMessage): PostInitAction()
        class Config(val message: PosRequestMessage): PostInitAction()
    }

    /**
     * Steps of the offline flow; the LEGACY and INI values mark fallback reads after an earlier
     * file failed.
     */
    private enum class Status {
        INACTIVE,
        INITIALIZE,
        RESET,
        READ_EMV_XML_CONFIG,
        READ_EMV_XML_CONFIG_LEGACY,
        READ_EMV_INI_CONFIG,
        READ_RAM_CONFIG,
        READ_RAM_CONFIG_LEGACY,
        LOAD_LANGUAGE_FILES,
    }
}
