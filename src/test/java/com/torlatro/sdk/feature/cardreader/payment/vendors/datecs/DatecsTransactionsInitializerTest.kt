/*
 * Checks the command DatecsTransactionsInitializer sends when a reader it is registered on reaches
 * ReadyToInitialize. The reader object here only records commands. start() registers the
 * initializer, builds named commands that share one parameter template, and pushes a
 * ReadyToInitialize state for a charge of 1000 with a gratuity of 150. It then idles the main
 * looper so the work on EventsLoop.main runs before the test reads the recorded commands.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import android.app.Application
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.CalendarFactory
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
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
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatecsTransactionsInitializerTest {

    /**
     * Holds every command the initializer sends, in order; the tests expect exactly one.
     */
    private val commands = mutableListOf<ReaderCommand>()
    private val readerState = MutableState.create<ReaderState>(object : ReaderState {})
    /**
     * Records commands and never changes its own state, so the initializer sees only what start()
     * puts in readerState.
     */
    private val reader = object : Reader {
        override val state = readerState
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }

    /**
     * Each name gets the same template; with no names the configuration has no commands at all.
     */
    private fun start(vararg named: String) {
        val app = RuntimeEnvironment.getApplication()
        // The user's currency, EUR, fills the CURRENCY parameter.
        val users = MutableState.create<UserConfig?>(UserConfig(UserInfo("u-1", null, Locale.UK, null, CurrencyId("EUR")), "h"))
            as com.torlatro.sdk.commons.state.State<UserConfig>
        // Resource ids resolve to app strings, and keys are returned unchanged.
        val translations = object : Translations {
            override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any) = app.getString(id)
            override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any) = key
        }
        // Registered before the state update below, so the initializer is already observing the
        // reader.
        DatecsTransactionsInitializer(NetworkModule("http://127.0.0.1:1/api", { null }), CalendarFactory(users, EventsLoop.main), translations, EventsLoop.main, users)
            .register("reader-1", ReaderModel.DatecsV3, reader)
        // The template is three parameters with no checksum: six digits of amount, four of
        // gratuity and four of currency. Its bytes are therefore exactly those digits.
        val configuration = ReaderConfiguration(0, "1", "1", PinByPassSupported.Unknown, ReaderSoftwareUpdate.None, named.associateWith {
            NamedCommandImpl(listOf(ParametrisedCommandImpl.parse(JSONObject(
                """{"HEX":"[AMOUNT][GRATUITY][CURRENCY]","HAS_CHECKSUM":false,"PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":6},
                   "GRATUITY":{"FIXED_LENGTH":4},"CURRENCY":{"FIXED_LENGTH":4}}}"""
            ))), null)
        })
        readerState.update {
            object : TransactionReaderStates.ReadyToInitialize {
                override val info = CardReaderInfo(
                    ReaderModel.DatecsV3, "Reader", ReaderColor.Ocean, "S1",
                    ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"),
                )
                override val configuration = configuration
                override val transaction = TransactionInfo(
                    UUID.randomUUID(), 1000, GratuityInfo.Value(150), PaymentConfiguration(emptyList()),
                    TransactionReference.Builder("order-1").build(),
                )
            }
        }
        // Runs the main-looper work queued by the state update.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun cardIsTakenForTheAmountWithTheGratuityInTheMerchantsCurrency() {
        start("INIT_TRANSACTION_GRATUITY")
        val initialize = commands.single() as DatecsTransactionsInitializer.Command.Initialize
        // 1000 plus the 150 gratuity is 1150, padded to 001150, which gives 00 11 50. The gratuity
        // 150 as 0150 gives 01 50. EUR's ISO 4217 numeric code 978, as 0978, gives 09 78.
        assertArrayEquals(byteArrayOf(0, 0x11, 0x50, 0x01, 0x50, 0x09, 0x78), initialize.command)
    }

    @Test
    fun readerWithoutAStartCommandFailsTheTransaction() {
        start()
        // With no named commands, the initializer reports NoInitTransactionCommand through a
        // Failed command instead of initializing.
        assertTrue((commands.single() as DatecsTransactionsInitializer.Command.Failed).reason is TransactionFailureReason.NoInitTransactionCommand)
    }
}
