/*
 * Builds RuaCardData and RuaMessage directly from parameter maps, using a context for a MOBY5500
 * reader over USB under Robolectric. It checks the card fields taken from track 2 data, the error
 * codes thrown for unreadable input, and how reader error codes become PoiLibFailureException
 * codes. The last test runs a DeviceStateMachine on its own thread, starting in the EMV contact
 * state, and waits for the error it emits.
 */
package com.valrefen.rua

import android.app.Application
import com.roam.roamreaderunifiedapi.constants.Command
import com.roam.roamreaderunifiedapi.constants.CommunicationType
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.roam.roamreaderunifiedapi.constants.ErrorCode
import com.roam.roamreaderunifiedapi.constants.Parameter
import com.roam.roamreaderunifiedapi.constants.ResponseCode
import com.roam.roamreaderunifiedapi.constants.ResponseType
import com.roam.roamreaderunifiedapi.data.Device
import com.valrefen.logger.LogShim
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.flow.DeviceStateMachine
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.flow.RuaEmvContactState
import com.valrefen.rua.flow.RuaOnlineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The reader's card data and error answers as the driver reads them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuaCardDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = RuaConfig(DeviceType.MOBY5500)
    /**
     * The context is shared by the calls in a test; readerErrorsMapToPoiErrorCodes changes its
     * isUserCancel flag.
     */
    private val context = RuaContext(config, RuaDevice(Device(DeviceType.MOBY5500, CommunicationType.Usb, "r", "1"), config, app, LogShim(null)), app)

    /**
     * Each message is only a map from parameter to value, with nothing else filled in.
     */
    private fun message(vararg pairs: Pair<Parameter, Any>) = RuaMessage(mapOf(*pairs))

    @Test
    fun emvTrack2EquivalentDataGivesPanExpiryAndServiceCode() {
        // From this track the PAN runs up to "D", the expiry "2212" is the next four digits, and
        // the BIN is the first six digits "476173". The encrypted track replaces "D" with "=" and
        // drops the trailing "F". With CardType ContactlessEMV and POSEntryMode 91, the entry mode
        // is "rfid".
        val card = RuaCardData(context, message(
            Parameter.CardType to "ContactlessEMV", Parameter.POSEntryMode to "91",
            Parameter.Track2EquivalentData to "4761739001010010D22122011143804400000F"))

        assertEquals("rfid", card.entryMode())
        assertEquals("2212", card.expiryDate())
        assertEquals("476173", card.bin())
        assertEquals("4761739001010010=22122011143804400000", card.encryptedTrack2())
    }

    @Test
    fun mastercardTrack2IsReadWhenTrack2EquivalentDataIsAbsent() {
        // With only the second track 2 parameter present, the same layout gives expiry "2212" and
        // BIN "541333".
        val card = RuaCardData(context, message(
            Parameter.CardType to "ContactlessEMV", Parameter.POSEntryMode to "91",
            Parameter.Track2DataMasterCard to "5413330089010434D22122011143804400000F"))

        assertEquals("2212", card.expiryDate())
        assertEquals("541333", card.bin())
    }

    @Test
    fun unreadableCardDataIsRejected() {
        val badTrack = assertThrows(PoiLibFailureException::class.java) {
            // Only "2212" follows "D", too short for a full track, and this gives error code 3121.
            RuaCardData(context, message(Parameter.CardType to "ContactEMV", Parameter.Track2EquivalentData to "4761739D2212"))
        }
        assertEquals(3121, badTrack.errorCode)
        val unknownCard = assertThrows(PoiLibFailureException::class.java) {
            // A card type the reader data does not handle gives 3130.
            RuaCardData(context, message(Parameter.CardType to "ManualEntry"))
        }
        assertEquals(3130, unknownCard.errorCode)
    }

    @Test
    fun readerErrorsMapToPoiErrorCodes() {
        val state = RuaOnlineState(context)
        // Builds an error reply to EMVStartTransaction that carries the given reader error, and
        // returns the code of the exception thrown for it.
        fun codeOf(error: ErrorCode) = assertThrows(PoiLibFailureException::class.java) {
            message(Parameter.Command to Command.EMVStartTransaction, Parameter.ResponseCode to ResponseCode.Error,
                Parameter.ErrorCode to error).throwExceptionIfError(context, state)
        }.errorCode

        assertEquals(3127, codeOf(ErrorCode.CardExpired))
        assertEquals(3125, codeOf(ErrorCode.CardBlocked))
        assertEquals(8004, codeOf(ErrorCode.CardReaderNotConnected))
        // The same cancel error gives 3137 unless the context marks the cancel as coming from the
        // user, and then it gives 3133, so the mapping depends on context state.
        assertEquals(3137, codeOf(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand))
        context.isUserCancel = true
        assertEquals(3133, codeOf(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand))
    }

    @Test
    fun chipDeclineBeforeHostAuthIsReportedOnceTheCardIsRemoved() {
        val events = LinkedBlockingQueue<PoiEvent>()
        val machine = DeviceStateMachine<RuaMessage>(context) { events.add(it) }
        // Anything the context sends through ruaMessageInterface is fed back into the machine as a
        // device message.
        context.ruaMessageInterface = { machine.addDeviceMessage(it) }
        machine.setState(RuaEmvContactState(context))
        // Queued before the machine thread starts, so it is the first message the EMV contact
        // state handles.
        machine.addDeviceMessage(message(Parameter.Command to Command.EMVTransactionData, Parameter.ResponseCode to ResponseCode.Success,
            Parameter.ResponseType to ResponseType.CONTACT_RESPONSE_DOL, Parameter.TerminalDecisionafterGenerateAC to "00",
            Parameter.EMVTLVData to "9F270100"))
        Thread { machine.run() }.start()

        // Each poll waits up to 5 seconds, and a null result ends the sequence, so first() fails
        // the test if no error arrives. The machine is stopped once the error has been taken.
        val error = generateSequence { events.poll(5, TimeUnit.SECONDS) }.filterIsInstance<ErrorPoiEvent>().first()
        machine.stop()
        assertEquals(3126, error.errorCode)
    }
}
