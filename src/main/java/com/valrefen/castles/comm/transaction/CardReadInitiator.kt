/*
 * Polls the card readers once per call and normally reports one outcome to the message listener.
 * It first narrows the requested readers to those present on the device. It then tries contactless
 * (throttled on Elo devices), then magstripe, then a check for an inserted contact card, and stops
 * at the first reader that yields a card or an error. readContactless turns each contactless
 * result into a listener message and an error tone, and fallForward asks the listener to retry
 * with contactless turned off. When nothing is found, NoCard carries the reader set with an
 * incremented contactless counter, so passing it back into the next call advances the Elo
 * throttle.
 */
package com.valrefen.castles.comm.transaction

import CTOS.CtEMVCL
import CTOS.CtEMVMSR
import CTOS.emvcl.EMVCLRcDataAnalyze
import CTOS.emvcl.EMVCLRcDataEx

import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.EloHelper
import com.valrefen.castles.EnabledReaders
import com.valrefen.castles.comm.CastlesMessage
import com.valrefen.castles.comm.ChannelResponseCode
import com.valrefen.castles.comm.ContactInterface
import com.valrefen.castles.comm.ContactlessInterface
import com.valrefen.castles.comm.MsrInterface
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.PoiLibFailureException

class CardReadInitiator(
    private val contactlessInterface: ContactlessInterface,
    private val msrInterface: MsrInterface,
    private val contactInterface: ContactInterface,
    private val msr: CtEMVMSR,
    private val deviceMsgListener: CastlesMessageReceivedListener,
    private val emvcl: CtEMVCL,
    private val eloHelper: EloHelper,
    private val soundGenerator: SoundGenerator,
    private val isCardInserted: () -> Boolean,
    private val logger: Logger
) {

    /**
     * The readers are tried in a fixed order: contactless, magstripe, then contact presence. Each
     * early return means the listener has already been told the outcome.
     */
    fun tryToReadCard(enabledReaders: EnabledReaders = EnabledReaders.ALL) {
        val availableReaders = getAvailableReaders(enabledReaders)
        val shouldAttemptContactless = shouldAttemptContactless(availableReaders)

        // Only ProceedToNextRead lets control fall through to the magstripe and contact checks.
        if (shouldAttemptContactless) {
            when (
                readContactless(
                    allowContactReads = availableReaders.contact,
                    allowMsrReads = availableReaders.magstripe
                )
            ) {
                is ChannelResponseCode.ContactlessReadCode.ProceedToNextRead -> {
                    /* continue to next read */
                }
                is ChannelResponseCode.ContactlessReadCode.Error,
                is ChannelResponseCode.ContactlessReadCode.Success,
                is ChannelResponseCode.ContactlessReadCode.FallForwardRequested,
                is ChannelResponseCode.ContactlessReadCode.SeePhone,
                is ChannelResponseCode.ContactlessReadCode.GeneralFailure -> {
                    // readContactless has already sent a message for each of these codes, so
                    // returning here avoids a second report such as NoCard.
                    return
                }
                is ChannelResponseCode.ContactlessReadCode.FatalError -> {
                    // The listener has already received ReadErrorCLessFatal; the exception also
                    // aborts the caller.
                    throw PoiLibFailureException("Fatal Error", 3130)
                }
            }
        }

        // Check MSR card, if we have an MSR reader
        if (availableReaders.magstripe) {
            // The raw readTracks return value is lifted into one of three cases, and NoSwipe is
            // the only one that moves on to the contact check.
            when (val magstripeReadResult = ChannelResponseCode.liftToMsrReadCode(msr.readTracks(), "MSR Error")) {
                is ChannelResponseCode.MsrReadCode.Error -> {
                    deviceMsgListener.messageReceived(
                        CastlesMessage.ReadErrorMsr(
                            magstripeReadResult.errorMessage,
                            magstripeReadResult.value
                        )
                    )
                    soundGenerator.soundError()
                    return
                }
                is ChannelResponseCode.MsrReadCode.NoSwipe -> {
                    /* There's nothing in the magstripe reader! */
                }
                is ChannelResponseCode.MsrReadCode.Success -> {
                    deviceMsgListener.messageReceived(CastlesMessage.MsrCard)
                    return
                }
            }
        }

        // Only presence is checked here, through the injected predicate; no chip data is read by
        // this class.
        if (availableReaders.contact && isCardInserted()) {
            deviceMsgListener.messageReceived(CastlesMessage.ContactCard)
            return
        }

        // doEloSleep runs only when contactless was tried in this pass, so skipped passes on Elo
        // devices do not call it.
        if (shouldAttemptContactless) {
            eloHelper.doEloSleep()
        }

        // Example on an Elo device: a count of 0 tries contactless and returns NoCard with 1.
        // Counts 1 to 4 skip contactless, and 5 tries it again.
        deviceMsgListener.messageReceived(CastlesMessage.NoCard(
            enabledReaders = availableReaders.copy(
                contactlessReadCount = availableReaders.contactlessReadCount + 1
            )
        ))
    }

    /**
     * Each requested flag is ANDed with the hardware's isAvailable(), and copy keeps
     * contactlessReadCount. If no reader remains, require throws IllegalArgumentException.
     */
    private fun getAvailableReaders(enabledReaders: EnabledReaders): EnabledReaders {
        // Filter out readers that aren't present on the device.
        val availableReaders = enabledReaders.copy(
            contact = enabledReaders.contact && contactInterface.isAvailable(),
            contactless = enabledReaders.contactless && contactlessInterface.isAvailable(),
            magstripe = enabledReaders.magstripe && msrInterface.isAvailable()
        )

        require(
            value = availableReaders.contactless || availableReaders.magstripe || availableReaders.contact,
            lazyMessage = { "Must allow at least one valid interface." }
        )

        return availableReaders
    }

    /**
     * Non-Elo devices try contactless on every call. Elo devices try it only when the counter is a
     * multiple of 5 (0, 5, 10…).
     */
    private fun shouldAttemptContactless(enabledReaders: EnabledReaders) =
        enabledReaders.contactless && (
            // read contactless if we're not on an Elo device, or if we're on one with
            // a viable number of contactless read attempts.
            !eloHelper.isEloDevice ||
                (enabledReaders.contactlessReadCount % 5 == 0)
            )

    /** Attempts a contactless read, reports the outcome to the listener and returns the read code */
    private fun readContactless(
        allowContactReads: Boolean,
        allowMsrReads: Boolean
    ): ChannelResponseCode.ContactlessReadCode {
        // This object is filled by performTransactionEx and is passed on in ContactlessCard
        // messages and to analyzeTransactionEx.
        val contactlessData = EMVCLRcDataEx()
        // No card detected: report the reader's "no card" code
        if (emvcl.detectCard() != 0) return ChannelResponseCode.ContactlessReadCode.ProceedToNextRead(
            -1610612494
        )
        // The raw transaction result is mapped to a ContactlessReadCode, and that code picks the
        // branch below.
        val readCode = ChannelResponseCode.liftToContactlessReadCode(
            emvcl.performTransactionEx(contactlessData),
            "Reading contactless card"
        )

        // Every branch except ProceedToNextRead sends the listener a message, and every error
        // branch also plays the error tone after that message.
        when (readCode) {
            is ChannelResponseCode.ContactlessReadCode.Success -> {
                deviceMsgListener.messageReceived(CastlesMessage.ContactlessCard(contactlessData))
                // No sound is played here.
            }
            is ChannelResponseCode.ContactlessReadCode.ProceedToNextRead -> {
                /* card didn't read, that's fine. Try the next reader. */
            }
            is ChannelResponseCode.ContactlessReadCode.Error -> {
                deviceMsgListener.messageReceived(
                    CastlesMessage.ReadErrorCLess(
                        "${readCode.errorMessage} error",
                        readCode.value
                    )
                )
                soundGenerator.soundError()
            }
            is ChannelResponseCode.ContactlessReadCode.FallForwardRequested -> {
                // The error tone is passed as a lambda so that fallForward plays it after the
                // FallForward message.
                fallForward(deviceMsgListener, allowContactReads, allowMsrReads) {
                    soundGenerator.soundError()
                }
            }
            is ChannelResponseCode.ContactlessReadCode.SeePhone -> {
                deviceMsgListener.messageReceived(CastlesMessage.EmvSeePhone)
                soundGenerator.soundError()
            }
            is ChannelResponseCode.ContactlessReadCode.FatalError -> {
                deviceMsgListener.messageReceived(
                    CastlesMessage.ReadErrorCLessFatal(
                        "d_EMVCL_RC_FAILURE $readCode",
                        readCode.value
                    )
                )
                soundGenerator.soundError()
            }
            is ChannelResponseCode.ContactlessReadCode.GeneralFailure -> {
                // This is filled by analyzeTransactionEx and is read only for transResult.
                val analyzeStruct = EMVCLRcDataAnalyze()
                // A nonzero result throws without sending a listener message, and the exception
                // escapes tryToReadCard.
                if (emvcl.analyzeTransactionEx(contactlessData, analyzeStruct) != 0) {
                    throw IllegalArgumentException("analyzeTransactionEx Error.")
                }
                // Even on failure, transaction result 3 with scheme id 32 or 33 still yields card data.
                if (analyzeStruct.transResult == 3.toShort() &&
                    (
                        contactlessData.sid == 32.toByte() ||
                            contactlessData.sid == 33.toByte()
                        )
                ) {
                    // Returning here skips the lastError lookup below, and tryToReadCard still
                    // stops because the code is GeneralFailure.
                    deviceMsgListener.messageReceived(CastlesMessage.ContactlessCard(contactlessData))
                    // No sound is played here.
                    return readCode
                }
                // The driver's lastError is lifted again only to decide which message and severity
                // to report for the general failure.
                val errorCode = ChannelResponseCode.liftToContactlessReadCode(
                    emvcl.lastError,
                    "Read contactless general error introspection"
                )
                logger.d("d_EMVCL_RC_FAILURE $errorCode")
                when (errorCode) {
                    is ChannelResponseCode.ContactlessReadCode.FallForwardRequested -> {
                        fallForward(deviceMsgListener, allowContactReads, allowMsrReads) {
                            soundGenerator.soundError()
                        }
                    }
                    is ChannelResponseCode.ContactlessReadCode.FatalError -> {
                        deviceMsgListener.messageReceived(
                            CastlesMessage.ReadErrorCLessFatal(
                                "d_EMVCL_RC_FAILURE $errorCode",
                                errorCode.value
                            )
                        )
                        soundGenerator.soundError()
                    }
                    else -> {
                        // All other codes are reported as non-fatal read errors
                        deviceMsgListener.messageReceived(
                            CastlesMessage.ReadErrorCLess(
                                "Read contactless general error introspection",
                                errorCode.value
                            )
                        )
                        soundGenerator.soundError()
                    }
                }
            }
        }
        // The original readCode is returned, not errorCode. If lastError maps to FatalError,
        // tryToReadCard still sees GeneralFailure and returns instead of throwing.
        return readCode
    }

    /**
     * The FallForward message always has contactless set to false and keeps only the contact and
     * magstripe readers allowed by the caller. The sound callback runs after the message is sent.
     */
    private fun fallForward(
        deviceMsgListener: CastlesMessageReceivedListener,
        allowContactReads: Boolean,
        allowMsrReads: Boolean,
        soundError: () -> Unit
    ) {
        deviceMsgListener.messageReceived(
            CastlesMessage.FallForward(
                EnabledReaders(
                    contact = allowContactReads,
                    contactless = false,
                    magstripe = allowMsrReads
                )
            )
        )
        soundError()
    }

    /**
     * The contactless transaction is cancelled first, then the Elo sleep is applied, as
     * tryToReadCard does after a contactless attempt.
     */
    fun cancelTransaction() {
        emvcl.cancelTransaction()
        eloHelper.doEloSleep()
    }
}
