/*
 * Registers a GratuityManagerImpl or a PaymentCanceledMessageManager on a fake reader whose state
 * the test sets and whose commands it records, then checks the commands each state change
 * produces. A started transaction with the INIT_GRATUITY_V3 command gets a tip request built from
 * the percent options, and a provided tip is checked against the merchant's highest percentage. A
 * reader without that command fails the transaction. Forgetting a reader stops any further
 * commands, and only a cancel by the user shows the canceled message.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.app.Application
import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.UUID

/**
 * The tipping rules a V3 reader follows during a transaction, driven through its reader state, and
 * the canceled message it shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GratuityManagerTest {

    private val commands = mutableListOf<ReaderCommand>()
    /**
     * Starts as a bare ReaderState; move() replaces it to drive the managers.
     */
    private val readerState = MutableState.create<ReaderState>(object : ReaderState {})
    private val reader = object : Reader {
        override val state = readerState
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }
    /**
     * Texts given by resource id resolve through the test application's strings; texts given by
     * key come back as the key itself.
     */
    private val translations = object : Translations {
        override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any) =
            RuntimeEnvironment.getApplication().getString(id)

        override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any) = key
    }

    private val info = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"),
    )
    /**
     * Options 0 and 150 lie outside 1..100, so the built command shows the clamping.
     */
    private val percent = GratuityRequestType.Percent(listOf(0, 150), "1.0")
    /**
     * The gratuity entry's 20 acts as the highest tip percentage in these tests: a tip of 200 on
     * 1000 is 20% and passes, while 201 does not.
     */
    private val transaction = TransactionInfo(
        UUID.randomUUID(), 1000, GratuityInfo.Requested,
        PaymentConfiguration(listOf(null, PaymentConfiguration.Gratuity(ReaderModel.DatecsV3, false, percent, percent, 20, emptyList()))),
        TransactionReference.Builder("order-1").build(),
    )

    /**
     * Maps each given name to one command template whose HEX fills AMOUNT and three options. A
     * FIXED_LENGTH counts hex digits, so AMOUNT takes 3 bytes and each option 1 byte. The other
     * parameters are declared but not placed in the HEX.
     */
    private fun configuration(vararg named: String) = ReaderConfiguration(
        0, "1", "1", PinByPassSupported.Unknown, ReaderSoftwareUpdate.None,
        named.associateWith {
            NamedCommandImpl(listOf(ParametrisedCommandImpl.parse(JSONObject(
                """{"HEX":"[AMOUNT][OPTION_1][OPTION_2][OPTION_3]","HAS_CHECKSUM":false,"PARAMETERS":{
                   "AMOUNT":{"FIXED_LENGTH":6},"OPTION_1":{"FIXED_LENGTH":2},"OPTION_2":{"FIXED_LENGTH":2},
                   "OPTION_3":{"FIXED_LENGTH":2},"GRATUITY_TYPE":{"FIXED_LENGTH":2},"TIMEOUT":{"FIXED_LENGTH":4},
                   "MAX_PERCENTAGE":{"FIXED_LENGTH":2},"CURRENCY_EXPONENT":{"FIXED_LENGTH":2}}}"""
            ))), null)
        },
    )

    private fun started(configuration: ReaderConfiguration) = move(object : TransactionReaderStates.TransactionStarted {
        override val info = this@GratuityManagerTest.info
        override val configuration = configuration
        override val transaction = this@GratuityManagerTest.transaction
    })

    private fun provided(amount: Long) = move(object : GratuityManager.State.GratuityProvided {
        override val info = this@GratuityManagerTest.info
        override val status = GratuityManager.GratuityStatus.Success
        override val requestType: GratuityRequestType = percent
        override val gratuity = amount
        override val transaction = this@GratuityManagerTest.transaction
    })

    /**
     * The managers react on EventsLoop.main, so the main looper is idled before the test looks at
     * the commands.
     */
    private fun move(state: ReaderState) {
        readerState.update { state }
        ShadowLooper.idleMainLooper()
    }

    private fun manager() = GratuityManagerImpl(CardGratuityValidator.create(), translations, EventsLoop.main)
        .apply { register("reader-1", ReaderModel.DatecsV3, reader) }

    @Test
    fun tipIsAskedOnTheReaderAndHeldToTheMerchantsLimit() {
        manager()
        started(configuration("INIT_GRATUITY_V3"))

        // Exactly one command follows the start. In it, 1000 fills six digits as 00 10 00, and the
        // options 0 and 150 become 1 and 100.
        val request = commands.single() as GratuityManager.Command.RequestGratuity
        // Amount as packed digits; percent options clamped to 1..100, the missing third one sent as 1.
        assertArrayEquals(byteArrayOf(0, 0x10, 0, 1, 100, 1), request.command.build())

        provided(201)
        val tooHigh = commands.last() as GratuityManager.Command.ShowErrorMessage
        // The error carries 1201: the base of 1000 plus the rejected tip of 201.
        assertEquals(1201L, tooHigh.error.amount)
        // The body is a string resource of the test application, resolved through the translations
        // above.
        assertEquals("The tip percentage is above the highest allowed", tooHigh.error.body)

        provided(200)
        val accepted = (commands.last() as GratuityManager.Command.SetGratuityValue).transaction
        // An accepted tip is set as a Value of 200, while the base amount stays 1000.
        assertEquals(200L, (accepted.gratuity as GratuityInfo.Value).amount)
        assertEquals(1000L, accepted.amount)
    }

    @Test
    fun readerWithoutTheTipCommandFailsTheTransactionAndAForgottenReaderIsLeftAlone() {
        val manager = manager()
        started(configuration("CAPTURE_GRATUITY"))
        // Only CAPTURE_GRATUITY is present, so the tip cannot be asked for and the manager sends
        // Failed with NoInitGratuityV3Command.
        assertTrue((commands.single() as GratuityManager.Command.Failed).reason is TransactionFailureReason.NoInitGratuityV3Command)

        // Once reader-1 is forgotten, a new start produces nothing, so the single Failed command
        // stays the only one.
        manager.forget("reader-1")
        started(configuration("INIT_GRATUITY_V3"))
        assertEquals(1, commands.size)
    }

    @Test
    fun aTipRequestStillToBeRepeatedIsDroppedWhenTheReaderIsForgotten() {
        val manager = manager()
        // In ShowingError the manager is expected to ask for the tip again later. Forgetting the
        // reader first and then running the looper for three seconds must leave no command at all.
        move(object : GratuityManager.State.ShowingError {
            override val info = this@GratuityManagerTest.info
            override val configuration = configuration("INIT_GRATUITY_V3")
            override val transaction = this@GratuityManagerTest.transaction
        })
        manager.forget("reader-1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyList<ReaderCommand>(), commands)
    }

    @Test
    fun onlyACanceledPaymentShowsTheCanceledMessage() {
        PaymentCanceledMessageManager(translations, EventsLoop.main).register("reader-1", ReaderModel.DatecsV3, reader)
        fun failed(why: TransactionFailureReason) = move(object : TransactionReaderStates.Failed {
            override val transaction = this@GratuityManagerTest.transaction
            override val reason = why
        })
        // A decline sends nothing; a cancel by the user sends one ShowMessage tied to the
        // transaction's id.
        failed(TransactionFailureReason.Declined("Declined by the issuer"))
        assertEquals(emptyList<ReaderCommand>(), commands)
        failed(TransactionFailureReason.CanceledByUser(translations))
        assertEquals(transaction.id, (commands.single() as TransactionCommand.ShowMessage).id)
    }
}
