/*
 * Builds and wires together the Castles terminal stack. It takes one instance of each CTOS kernel
 * object from the factory and hands those same instances to the card readers, initializers, PIN UI
 * and dialogs. Per-transaction state lives in shims (the chip tag holder, the CVM byte, and the
 * PIN and card flags), which the readers fill and resetTransaction clears. The host activity is
 * registered from outside, and collaborators receive ::activity or lambdas, so they read its
 * current value when they use it. Properties initialize from top to bottom, so a getter run during
 * construction sees only the fields declared above its point of use.
 */
package com.valrefen.castles.comm

import CTOS.emv.EMVDataGetExPara
import android.content.Context
import android.os.Build
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesDevice
import com.valrefen.castles.CastlesEMVCLSPEvent
import com.valrefen.castles.CastlesEMVEvent
import com.valrefen.castles.CastlesEMVSPEvent
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.CastlesPrinterDispatcher
import com.valrefen.castles.CastlesPrinterDriver
import com.valrefen.castles.EloHelper
import com.valrefen.castles.ManualEntry
import com.valrefen.castles.ViewType
import com.valrefen.castles.card.TagHelper
import com.valrefen.castles.comm.initialization.CastlesInitializer
import com.valrefen.castles.comm.initialization.ContactInitializer
import com.valrefen.castles.comm.initialization.ContactlessInitializer
import com.valrefen.castles.comm.initialization.DeviceInfoRetriever
import com.valrefen.castles.comm.initialization.InitCoordinator
import com.valrefen.castles.comm.initialization.KeyInfoRetriever
import com.valrefen.castles.comm.initialization.MsrInitializer
import com.valrefen.castles.comm.initialization.SecBinInitializer
import com.valrefen.castles.comm.transaction.AccountSelectorDialog
import com.valrefen.castles.comm.transaction.AidSelectorDialog
import com.valrefen.castles.comm.transaction.CardReadInitiator
import com.valrefen.castles.comm.transaction.CastlesSoundGenerator
import com.valrefen.castles.comm.transaction.ChipWriter
import com.valrefen.castles.comm.transaction.ContactCardReader
import com.valrefen.castles.comm.transaction.ContactlessCardReader
import com.valrefen.castles.comm.transaction.MsrCardReader
import com.valrefen.castles.comm.transaction.TransactionInitializer
import com.valrefen.castles.comm.transaction.TransactionSequenceCounterManager
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.io.CastlesFileManager
import com.valrefen.castles.ui.CastlesFragmentFactory
import com.valrefen.castles.util.BatteryInfoRetriever
import com.valrefen.castles.util.KioskManager
import com.valrefen.castles.util.RebootUtil
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.SupportedLocale
import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.chip.ChipTagHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions", "LargeClass")
class CastlesChannel(
    private val appContext: Context,
    device: CastlesDevice,
    val configManager: CastlesConfigManager,
    val deviceMsgListener: CastlesMessageReceivedListener,
    initialLogger: Logger,
    castlesFactory: CastlesFactory = CastlesFactory
) {
    /**
     * Null until registerActivity is called; because collaborators hold ::activity, they also see
     * activities registered after construction.
     */
    var activity: FragmentActivity? = null
        private set

    private val _logger = LogShim(initialLogger)
    /**
     * Returns the LogShim itself, so components built with it hold the shim rather than the
     * initial logger.
     */
    val logger: Logger
        get() = _logger as Logger
    fun setLogger(value: Logger) {
        _logger.setLogger(value)
        configManager.setLogger(value)
    }

    /**
     * Passes the language tag's text to getLocaleFromList together with the configured locale; the
     * text is null when there is no holder or no such tag.
     */
    private val cardTagLocale: SupportedLocale
        get() {
            // Tag 5F2D holds the cardholder's language preference
            val cardTagHolder = chipTagHolderShim()
            // Kotlin's String(ByteArray) decodes the tag bytes as UTF-8.
            val lang = cardTagHolder?.get(0x5F2D)?.value?.let { String(it) }
            return SupportedLocale.getLocaleFromList(lang, configManager.get().locale)
        }

    internal val cardTagPinpadText: PinpadText
        get() = PinpadText(cardTagLocale.locale)

    private val soundGenerator = CastlesSoundGenerator()
    val keyInfoRetriever = KeyInfoRetriever(configManager)
    val fileManager = CastlesFileManager(appContext, logger)

    val orientationManager = OrientationManager { activity }

    private val viewSet = mutableMapOf<ViewType, View>()

    val batteryInfoRetriever = BatteryInfoRetriever(appContext)

    private val contactInterface = ContactInterface()
    private val contactlessInterface = ContactlessInterface()
    private val msrInterface = MsrInterface()
    private val emvEdlInterface = EmvEdlInterface()

    /**
     * CastlesFactory getters build a new object on each read, so these fields capture one instance
     * each, which the collaborators below then share.
     */
    val emv = castlesFactory.ctEMV
    val emvcl = castlesFactory.ctEMVCL
    private val emvEvent = CastlesEMVEvent(logger)
    private val emvClSpEvent = CastlesEMVCLSPEvent(logger)
    private val sc = castlesFactory.ctSC
    private val msr = castlesFactory.ctEMVMSR
    private val edl = castlesFactory.ctEMVEDL
    private val system = castlesFactory.ctSystem
    private val ctManualEntry = castlesFactory.ctEMVManualEntry
    private val transactionSequenceCounter = TransactionSequenceCounterManager(emv, logger, appContext)
    private val manualEntry = ManualEntry(
        edl,
        CastlesCardData,
        logger,
        ctManualEntry,
        { configManager.get().pinpadText },
        device.features.supportsVirtualPin(),
        soundGenerator
    )
    private val printerDriver = CastlesPrinterDriver(device, configManager, deviceMsgListener)

    val kioskManager = KioskManager(system)
    val rebootUtil = RebootUtil(system)
    val printerDispatcher = CastlesPrinterDispatcher(printerDriver)
    val chipWriter = ChipWriter(emv, emvEvent, { isCardInserted() }, { reqData, neededTags -> emvGetData(reqData, neededTags) }, deviceMsgListener, logger)

    /**
     * Holds the current transaction's tag holder: createChipTagHolder sets it, currentAid and
     * cardTagLocale read it, and resetTransaction clears it.
     */
    val chipTagHolderShim: AnyShim<ChipTagHolder?> = AnyShim()
    val fragmentFactory = CastlesFragmentFactory(::activity, orientationManager, configManager, { cardTagPinpadText }, device.features.supportsVirtualPin(), logger, soundGenerator)
    private val eloHelper = EloHelper(Build.BRAND, Build.PRODUCT)
    val manualEntryManager = ManualEntryManager(::activity, manualEntry, deviceMsgListener, fragmentFactory, orientationManager)
    val transactionInitializer = TransactionInitializer(msr, emvEvent, emvcl, configManager, transactionSequenceCounter)
    /**
     * These two flags are shared by reference with pinUi, and resetTransaction sets both back to
     * false.
     */
    private var isInvalidPinEntryShim = NonNullAnyShim(false)
    val hasReceivedContactCardData = NonNullAnyShim(false)
    val pinUi = CastlesPinUi(deviceMsgListener, ::activity, emvEvent, eloHelper, emvcl, fragmentFactory, hasReceivedContactCardData, {isCardInserted()}, isInvalidPinEntryShim, soundGenerator, logger, castlesFactory, device.features.supportsVirtualPin(), orientationManager, configManager)
    private val contactlessInitializer = ContactlessInitializer(appContext, emvcl, contactlessInterface, emvClSpEvent, configManager, fileManager, logger)
    private val msrInitializer = MsrInitializer(msr, msrInterface, logger)
    private val secBinInitializer = SecBinInitializer(edl, logger)
    /**
     * contactInitializer is a getter declared further down but evaluated here, and it builds
     * emvSpEvent from pinUi. pinUi must therefore stay initialized above this property; otherwise
     * the JVM default null would be passed.
     */
    val initCoordinator = InitCoordinator(
        contactInitializer,
        contactlessInitializer,
        msrInitializer,
        edl,
        secBinInitializer,
        emvEdlInterface,
        logger
    )
    val cardReadInitiator = CardReadInitiator(contactlessInterface, msrInterface, contactInterface, msr, deviceMsgListener, emvcl, eloHelper, soundGenerator, { isCardInserted() }, logger)
    val deviceInfoRetriever = DeviceInfoRetriever(system, emv, emvcl, eloHelper, logger, batteryInfoRetriever)
    /**
     * Queries the slot and then reads the stored status; any value other than CARD_NOT_INSERTED
     * counts as inserted.
     */
    fun isCardInserted(): Boolean {
        sc.status(ID_CHECK_CARD_INSERTED)
        return sc.status != CARD_NOT_INSERTED
    }

    /**
     * Creates a holder with two extra tag ids and lets the caller's block fill it. It then
     * publishes the holder as the current transaction's holder before returning it, so each call
     * replaces the previous one.
     */
    internal fun createChipTagHolder(block: ChipTagHolder.() -> Unit): ChipTagHolder {
        val cardCandidateInfoTagHolder = ChipTagHolder(intArrayOf(0xDF30, 0xDF33))
        block(cardCandidateInfoTagHolder)
        chipTagHolderShim(cardCandidateInfoTagHolder)
        return cardCandidateInfoTagHolder
    }

    /**
     * Each read of this getter builds a new MsrCardReader. The same applies to contactCardReader,
     * emvSpEvent, contactInitializer and the dialog getters below, while contactlessCardReader is
     * built once.
     */
    val msrCardReader: MsrCardReader
        get() = MsrCardReader(msr, edl, CastlesCardData,
            deviceMsgListener, contactInterface, contactlessInterface, msrInterface, { fragmentFactory.getCardSelectorDialog() }, soundGenerator, { createChipTagHolder(it) }, pinUi, logger)

    fun registerActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun unregisterActivity() {
        activity = null
    }

    internal val currentAid: String
        get() {
            val cardTagHolder = chipTagHolderShim()
            // When there is no holder or no 0x0084 tag, this falls back to an empty string and
            // logs only in that case.
            return cardTagHolder?.get(0x0084)?.textValue ?: "".also { logger.d("Current aid is null.") }
        }

    /**
     * Deprecated: please use AllInOneDriver interfaces instead.
     */
    @Deprecated("Please use AllInOneDriver interfaces instead.")
    fun registerView(viewType: ViewType, view: View) {
        @Suppress("DEPRECATION")
        viewSet[viewType] = view
        when (viewType) {
            // A tap on the manual entry view forwards a ManualEntry message to the listener;
            // registering again for the same type replaces the stored view.
            ViewType.MANUAL_ENTRY -> view.setOnClickListener { deviceMsgListener.messageReceived(CastlesMessage.ManualEntry) }
            else -> {
                // No listener for other views
            }
        }
    }

    /**
     * Clears the per-transaction state so one card's data is not read during the next transaction:
     * the CVM byte, the tag holder, both flags and the EMV event's amounts.
     */
    fun resetTransaction() {
        cvmAnalysisShim(null)
        chipTagHolderShim(null)
        hasReceivedContactCardData(false)
        isInvalidPinEntryShim(false)
        emvEvent.resetAmounts()
    }

    var progressListener: PoiDeviceProgressListener?
        get() = pinUi.progressListener
        set(listener) {
            pinUi.progressListener = listener
        }

    val cvmAnalysisShim: AnyShim<Byte?> = AnyShim()

    /**
     * Each read builds a fresh event that takes denyPinBypassAids from the config at the moment
     * the getter runs.
     */
    private val emvSpEvent: CastlesEMVSPEvent
        get() = CastlesEMVSPEvent(logger, pinUi, deviceMsgListener, configManager.get().denyPinBypassAids, { currentAid }, { onInvalidOfflinePin(it) })

    private val contactInitializer: CastlesInitializer
        get() = ContactInitializer(
            appContext, fileManager, contactInterface, emv, emvEvent, emvSpEvent, logger)

    internal val aidSelectorDialog: AidSelectorDialog?
        get() = fragmentFactory.getAidSelectorDialog(deviceMsgListener, { isCardInserted() })

    private val _accountSelectorDialog: AccountSelectorDialog?
        get() = createAccountSelectorDialog

    internal val createAccountSelectorDialog: AccountSelectorDialog?
        get() = fragmentFactory.getAccountSelectorDialog(deviceMsgListener, { isCardInserted() })

    /**
     * Whenever the factory returns no dialog, this reports NoActivityHandle to the listener and
     * still returns the null to the caller.
     */
    val accountSelectorDialog: AccountSelectorDialog?
        get() {
            val dialog = _accountSelectorDialog
            if (dialog == null) {
                deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            }
            return dialog
        }

    val contactCardReader: ContactCardReader
        get() = ContactCardReader(
            this, configManager, soundGenerator, deviceMsgListener,
            { aidSelectorDialog }, emv, edl,
            { reqData, neededTags -> emvGetData(reqData, neededTags) },
            emvEvent, { createChipTagHolder(it) }, pinUi, logger)

    /**
     * Lazy, so there is one reader, built on first use and kept for the channel's lifetime, unlike
     * the readers backed by getters.
     */
    val contactlessCardReader by lazy {
        ContactlessCardReader(configManager, soundGenerator, deviceMsgListener, emvcl, edl, contactInterface, { createChipTagHolder(it) }, pinUi, cvmAnalysisShim, logger)
    }

    /**
     * Launches a coroutine that polls while the card is still inserted, sounding an error tone
     * every [REMOVE_CARD_SOUND_DELAY_COUNT] polls, and then reports that the card was removed.
     */
    fun waitForCardRemovalNonBlocking(scope: CoroutineScope) {
        // Each poll waits 100 ms, and the tone plays when count is 0, 10, 20 and so on: once after
        // the first wait and then about once per second while the card stays in.
        scope.launch {
            var count = 0
            // The isActive check stops the loop between polls; a cancellation during delay throws
            // instead and ends the coroutine without sending the CardRemoved message.
            while (isCardInserted() && isActive) {
                delay(REMOVE_CARD_SOUND_DELAY)
                if (count % REMOVE_CARD_SOUND_DELAY_COUNT == 0) {
                    soundGenerator.soundError()
                }
                count++
            }
            deviceMsgListener.messageReceived(CastlesMessage.CardRemoved)
        }
    }

    /**
     * Mutates the caller's request: it writes the flattened tag list and its length, then
     * allocates a new 512-byte TLV output buffer before calling dataGetEx, and returns that call's
     * int status unchanged.
     */
    fun emvGetData(reqData: EMVDataGetExPara, neededTags: List<TagHelper.CtChipTag>): Int {
        reqData.tagList = TagHelper.tagsToByteArray(neededTags)
        reqData.tagListLen = reqData.tagList.size
        reqData.maxTlvBufSize = 512
        reqData.tlvBuf = ByteArray(reqData.maxTlvBufSize)
        return emv.dataGetEx(reqData)
    }

    /**
     * Posts INVALID_PIN to the progress listener if one is set, and stores the flag in the shim
     * shared with pinUi.
     */
    internal fun onInvalidOfflinePin(invalidOfflinePin: Boolean) {
        progressListener?.onProgressMessage(PoiDeviceProgressMessage.INVALID_PIN)
        isInvalidPinEntryShim(invalidOfflinePin)
    }

    /**
     * Ends the PIN UI first and then cancels the contactless kernel transaction.
     */
    fun cancelPinEntry() {
        pinUi.getPinComplete()
        emvcl.cancelTransaction()
    }

    fun isActivitySet(): Boolean{
        return activity != null
    }

    companion object {
        private const val CARD_NOT_INSERTED = 0
        private const val CANDIDATE_VERSION = 1
        private const val MAX_CANDIDATE_QUANTITY = 5
        /**
         * A 100 ms poll with a tone every 10 polls gives one removal tone per second.
         */
        private const val REMOVE_CARD_SOUND_DELAY = 100L
        private const val REMOVE_CARD_SOUND_DELAY_COUNT = 10
        private const val ID_CHECK_CARD_INSERTED = 0
        private const val NEW_SELECTION: Byte = 1
    }
}
