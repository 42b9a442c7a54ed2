/*
 * Turns the last magnetic stripe swipe into card data messages for a
 * CastlesMessageReceivedListener. tryToReadMsrCard takes the encrypted track snapshot and parses
 * expiry and service code from the masked track 2, or from track 1 when track 2 is missing. It may
 * then ask for a chip insert, picks a KSN and settles the card type. With a card selector dialog,
 * the read pauses and the collected fields travel in a ReceivedCardSelection message as
 * CompleteReadData. Otherwise completeReading runs directly, builds CastlesCardData, prompts for a
 * PIN on debit and sends GotCardData. Results and errors are reported through the listener rather
 * than returned.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMVEDL
import CTOS.CtEMVMSR
import CTOS.emv.EMVOnlinePinData
import com.valrefen.castles.CastlesCardData
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.CastlesRawCardData
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.comm.CastlesCoroutineDispatchers
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.ContactInterface
import com.valrefen.castles.comm.ContactlessInterface
import com.valrefen.castles.comm.CoroutineDispatchers
import com.valrefen.castles.comm.MsrInterface
import com.valrefen.castles.libraries.PinUi
import com.valrefen.castles.util.CardDataProvider
import com.valrefen.castles.util.isEncrypted
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.MsrTrackDataFormatter
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extracts card data from a Magnetic Stripe reader, including encrypted fields and their KSN.
 */
class MsrCardReader constructor(
    private val msr: CtEMVMSR,
    private val edl: CtEMVEDL,
    private val cardDataProvider: CardDataProvider,
    private val deviceMsgListener: CastlesMessageReceivedListener,
    private val contactInterface: ContactInterface,
    private val contactlessInterface: ContactlessInterface,
    private val msrInterface: MsrInterface,
    getCardSelectorDialog: () -> CardSelectorDialog?,
    private val soundGenerator: SoundGenerator,
    private val createChipTagHolder: (((ChipTagHolder) -> Unit) -> ChipTagHolder),
    private val pinUi: PinUi,
    private val logger: Logger,
    coroutineDispatchers: CoroutineDispatchers = CastlesCoroutineDispatchers,
    private val coroutineScope: CoroutineScope = CoroutineScope(coroutineDispatchers.main)
) {
    /**
     * CardSelectorDialog is optional and may not be available for some scenarios. This lazy initializer allows for
     * consumers of this class to determine where/how/if the CardSelectorDialog should be created.
     */
    private val cardSelectorDialog: CardSelectorDialog? by lazy {
        // Evaluated on first access only, and a null result is kept too, so the factory runs at
        // most once. A call to cancel() can be what first runs it.
        getCardSelectorDialog()
    }

    /**
     * Fields gathered by tryToReadMsrCard for completeReading. In this file cardHolderName is
     * always empty and hasChip comes from the service code. A null cardType is treated by
     * completeReading as a cancel unless the read is raw.
     */
    data class CompleteReadData(
        val cardType: PoiCardType?,
        val isRawCardRead: Boolean,
        val track1Encrypted: String?,
        val track2Encrypted: String?,
        val cardHolderName: String,
        val expiryDate: String,
        val serviceCode: String,
        val ksn: String,
        val hasChip: Boolean
    )

    /**
     * requiresChipCardInsert is true only when all five conditions hold: contact reader enabled,
     * NoFallback, a chip service code per CardHelper, no forced swipe, and a transaction type
     * other than ACCOUNT_VERIFY. If any one fails, the swipe proceeds.
     */
    companion object {
        private const val TRACK_OFFSET = 0x00
        /**
         * Track 1 expiry takes indices 0 to 3 of the text after the last '^', and the service code
         * starts at index 4.
         */
        private const val TRACK_1_EXPIRATION_START = TRACK_OFFSET
        private const val TRACK_1_EXPIRATION_END = TRACK_1_EXPIRATION_START + 4
        private const val TRACK_1_SERVICE_CODE_START = TRACK_1_EXPIRATION_END
        /**
         * Gift card lookups use six characters: indices 2 to 7 of the masked track 1 string, or
         * indices 1 to 6 of the masked track 2 string.
         */
        private const val TRACK_1_GIFT_CARD_START = TRACK_OFFSET + 2
        private const val TRACK_1_GIFT_CARD_END = TRACK_1_GIFT_CARD_START + 6
        private const val TRACK_2_STRING_START = TRACK_OFFSET + 1
        private const val TRACK_2_STRING_END = TRACK_2_STRING_START + 6
        /**
         * Passed as the code of every ReadErrorMsr raised here, whatever the cause, not only for a
         * missing KSN.
         */
        private const val KSN_MISSING_CODE = 1

        private const val CHARACTER_END_DELIMITER = '^'
        private const val CHARACTER_QUESTION_MARK = '?'

        /**
         * Determines whether a swiped chip card should be inserted into the contact reader instead.
         */
        fun requiresChipCardInsert(
            fallbackMode: FallbackMode,
            paymentOpts: PaymentOptions,
            serviceCode: String,
            contactEnabled: Boolean
        ): Boolean = 
            contactEnabled
                && fallbackMode == FallbackMode.NoFallback
                && CardHelper.hasChipCardServiceCode(serviceCode)
                && !paymentOpts.isForceSwipe
                && paymentOpts.transactionType != PaymentTransactionType.ACCOUNT_VERIFY

    }

    /**
     * Reads magnetic stripe data from the last swipe.
     */
    fun tryToReadMsrCard(fallbackMode: FallbackMode, paymentOpts: PaymentOptions, isRawCardRead: Boolean) {
        // Read once. Every encrypted field and KSN below comes from this snapshot, while the
        // masked tracks and PAN are read from msr again where used.
        val encrptedTracks = msr.encrptedTracks

        val track2Data = encrptedTracks.track2EncryptedData
        val track1Data: ByteArray? = encrptedTracks.track1EncryptedData

        // Declared without values, so each branch of the when below must assign all five or
        // return; the compiler enforces this.
        val track1Encrypted: String?
        val track2Encrypted: String?
        val expiryDate: String
        val serviceCode: String
        val isGiftCard: Boolean

        // Track 2 is preferred; track 1 is parsed only when no encrypted track 2 exists.
        when (track2Data) {
            null -> { // if track2 Data isn't available, fallback to track 1, if that's null, report an error
                if (track1Data != null) {
                    track1Encrypted = Hex.encode(track1Data, TRACK_OFFSET, encrptedTracks.track1EncryptedDataLen)
                    track2Encrypted = null
                    // Cutting at the first '?' and appending one leaves exactly one end sentinel
                    // and drops whatever follows it. For "...^2512201ABC?xyz" the result is
                    // "...^2512201ABC?".
                    val track1Unencrypted =
                        String(msr.maskedTracks.track1maskedData ?: ByteArray(2 * 4096), Charsets.UTF_8)
                            .substringBefore(CHARACTER_QUESTION_MARK) + CHARACTER_QUESTION_MARK

                    // Without any '^', substringAfterLast returns the whole string, and the length
                    // check runs on that.
                    val trackData = track1Unencrypted.substringAfterLast(CHARACTER_END_DELIMITER)
                    if (trackData.length < TRACK_1_EXPIRATION_END + 3) {
                        deviceMsgListener.messageReceived(
                            CastlesMessage.ReadErrorMsr("MSR track 1 data is too short", KSN_MISSING_CODE)
                        )
                        soundGenerator.soundError()
                        return
                    }
                    expiryDate = trackData.substring(TRACK_1_EXPIRATION_START, TRACK_1_EXPIRATION_END)
                    // Service code is the three characters after the four-digit expiry. For a
                    // remainder of "2512201…" this gives expiry "2512" and service code "201".
                    // A read error is reported if fewer than seven characters follow the last '^'.
                    serviceCode = trackData.substring(TRACK_1_SERVICE_CODE_START, TRACK_1_EXPIRATION_END + 3)

                    // Uses the whole masked track 1 string, not the part after '^'.
                    isGiftCard = CardHelper.isGiftCard(
                        paymentOpts.binMap,
                        track1Unencrypted.substring(TRACK_1_GIFT_CARD_START, TRACK_1_GIFT_CARD_END)
                    )
                } else {
                    // Neither track has encrypted data, so the read ends with an error tone and no
                    // card data.
                    deviceMsgListener.messageReceived(
                        CastlesMessage.ReadErrorMsr(
                            "MSR track data is null",
                            KSN_MISSING_CODE
                        )
                    )
                    soundGenerator.soundError()
                    return
                }
            }
            else -> {
                // Trimmed at the first '?' the same way as track 1.
                val track2Unencrypted = (
                    String(msr.maskedTracks.track2maskedData ?: ByteArray(2 * 4096), Charsets.UTF_8)
                        .substringBefore(CHARACTER_QUESTION_MARK) + CHARACTER_QUESTION_MARK
                )

                try {
                    // Inside apply, the bare names resolve to the local vals and this. refers to
                    // the parsed track. These lines therefore copy the parsed expiry and service
                    // code out.
                    MsrTrackDataFormatter.parseAsciiTrack2(track2Unencrypted).apply {
                        track1Encrypted = null
                        track2Encrypted = Hex.encode(track2Data, TRACK_OFFSET, encrptedTracks.track2EncryptedDataLen)
                        expiryDate = this.expiryDate
                        serviceCode = this.serviceCode
                        isGiftCard = CardHelper.isGiftCard(
                            paymentOpts.binMap,
                            track2Unencrypted.substring(TRACK_2_STRING_START, TRACK_2_STRING_END)
                        )
                    }
                } catch (e: PoiLibFailureException) {
                    // A track 2 rejected by the parser is handed to handleUnencryptedCard. This
                    // path skips the chip check, the KSN lookup and the tones, and a null result
                    // is reported as a read error.
                    val pan = String(msr.maskedPAN, Charsets.UTF_8)

                    cardDataProvider.handleUnencryptedCard(
                        paymentOpts.binMap,
                        "swiped",
                        pan,
                        track2Unencrypted,
                        isRawCardRead,
                        logger
                    )?.let {
                        deviceMsgListener.messageReceived(CastlesMessage.GotCardData(it))
                    } ?: deviceMsgListener.messageReceived(
                        CastlesMessage.ReadErrorMsr(
                            "MSR track data is null",
                            KSN_MISSING_CODE
                        )
                    )
                    return
                }
            }
        }

        // Raw reads never fall forward. Otherwise a chip card swiped without fallback is turned
        // away here.
        if (!isRawCardRead && requiresChipCardInsert(
                fallbackMode,
                paymentOpts,
                serviceCode,
                contactInterface.isAvailable()
            )
        ) {
            soundGenerator.soundError()
            // Carries the current availability of the contact, contactless and MSR interfaces,
            // each queried again at this point.
            deviceMsgListener.messageReceived(
                CastlesMessage.FallForward(
                    EnabledReaders(
                        contactInterface.isAvailable(),
                        contactlessInterface.isAvailable(),
                        msrInterface.isAvailable()
                    )
                )
            )
            return
        } else {
            // The OK tone plays before the KSN is checked, so a missing KSN is followed by an
            // error tone.
            soundGenerator.soundOk()
        }

        // Select the correct KSN from the tracks
        val ksn: String = encrptedTracks.track2KSN?.let {
            // The track 2 KSN wins whenever it is present, even when the data came from track 1;
            // track 1's KSN is only the fallback.
            Hex.encode(encrptedTracks.track2KSN, TRACK_OFFSET, encrptedTracks.track2KSNLen)
        } ?: encrptedTracks.track1KSN?.let {
            Hex.encode(
                encrptedTracks.track1KSN,
                TRACK_OFFSET,
                encrptedTracks.track1KSNLen
            )
        } ?: return let {
            // The surrounding return let exits tryToReadMsrCard with Unit after reporting, so ksn
            // is non-null below.
            logger.d("encryptedTracks are null")
            deviceMsgListener.messageReceived(
                CastlesMessage.ReadErrorMsr(
                    "KSN is null",
                    KSN_MISSING_CODE
                )
            )
            soundGenerator.soundError()
        }
        // Derived only from the service code through CardHelper, regardless of fallback mode.
        val hasChipCardServiceCode = CardHelper.hasChipCardServiceCode(serviceCode)

        // Raw reads carry no card type and a gift BIN gives GIFT_CARD. Anything else needs the
        // selector dialog, or the read stops with NoActivityHandle.
        val cardType = when {
            isRawCardRead -> null
            else -> when {
                isGiftCard -> PoiCardType.GIFT_CARD
                else -> cardSelectorDialog?.let { cardSelector ->
                    coroutineScope.launch {
                        // Runs on the scope's dispatcher, main by default, after tryToReadMsrCard
                        // has returned. The choice is sent in ReceivedCardSelection with
                        // isRawCardRead false instead of calling completeReading.
                        val chosenCard = cardSelector.chooseCardType()
                        deviceMsgListener.messageReceived(CastlesMessage.ReceivedCardSelection(
                            CompleteReadData(
                                chosenCard,
                                false,
                                track1Encrypted,
                                track2Encrypted,
                                "",
                                expiryDate,
                                serviceCode,
                                ksn,
                                hasChipCardServiceCode
                            )
                        ))
                    }
                    // Leaves at once, so on the dialog path this call never reaches
                    // completeReading.
                    return
                } ?: return deviceMsgListener.messageReceived(CastlesMessage.CastlesError.NoActivityHandle)
            }
        }

        completeReading(
            CompleteReadData(
                cardType,
                isRawCardRead,
                track1Encrypted,
                track2Encrypted,
                "",
                expiryDate,
                serviceCode,
                ksn,
                hasChipCardServiceCode
            )
        )
    }

    /**
     * Each call ends in exactly one listener message, either UserCanceled or GotCardData.
     */
    fun completeReading(completeReadData: CompleteReadData): Unit = with(completeReadData) {
        // A null card type on a non-raw read is reported as a cancel.
        if (cardType == null && !isRawCardRead) {
            deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
            return
        }

        val pan = String(msr.maskedPAN, Charsets.UTF_8)
        // Raw track data is attached only when isEncrypted reports false; encrypted reads send
        // null rawCardData.
        val encrypted = isEncrypted(edl, logger)

        val rawCardData: CastlesRawCardData? = when {
            !encrypted -> {
                // The masked tracks are used here as read, without the '?' trimming done in
                // tryToReadMsrCard.
                val unencryptedTrack1 = msr.maskedTracks.track1maskedData?.let {
                    String(it, Charsets.UTF_8)
                }
                // A missing masked track 2 is replaced by the masked PAN, so this value is never
                // null.
                val unencryptedTrack2: String = msr.maskedTracks.track2maskedData?.let { trackData ->
                    String(trackData, Charsets.UTF_8)
                } ?: pan

                // Only presence and length are logged, not track contents.
                logger.d("tryToReadMsrCard: CastlesRawCardData: track1 present: ${unencryptedTrack1 != null} track2 length: ${unencryptedTrack2.length}")
                CastlesRawCardData(
                    unencryptedTrack1,
                    unencryptedTrack2,
                    pan,
                    null,
                    "swiped",
                    expiryDate,
                    ksn,
                    null,
                    track1Encrypted,
                    track2Encrypted
                )
            }

            else -> null
        }

        // createChipTagHolder is given a callback that does nothing.
        val castlesCardData = CastlesCardData(
            track1Encrypted,
            track2Encrypted,
            pan,
            cardHolderName,
            expiryDate,
            serviceCode,
            ksn,
            "swiped",
            cardType,
            rawCardData,
            encrypted, // TODO Does Castles support non encrypted payments?
            hasChip,
            createChipTagHolder {}
        )

        // Debit needs a PIN. If no PIN is captured, no card data is sent and a cancel is
        // reported.
        if (cardType == PoiCardType.DEBIT) {
            // getPinComplete is called whether or not a PIN was entered. pinData is only tested
            // for null here and is not added to castlesCardData.
            val pinData = EMVOnlinePinData()
            pinUi.getPin(pinData)
            pinUi.getPinComplete()
            if (pinData.pin == null) {
                deviceMsgListener.messageReceived(CastlesMessage.UserCanceled)
                return
            }
        }

        // Reached for every non-debit type, and for debit once a PIN is present.
        deviceMsgListener.messageReceived(CastlesMessage.GotCardData(castlesCardData))
    }

    fun cancel() {
        // Closes the selector if one exists; with no dialog it does nothing.
        cardSelectorDialog?.cancel()
    }
}
