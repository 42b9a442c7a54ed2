/*
 * Drives one scheduled charge of 1250 through the transactions manager from start to finish. A
 * loopback HTTP server answers the payment-configuration and transaction calls. cardReader
 * receives every frame the reader transport writes, splits it into commands with a FrameReader,
 * and queues one reply frame per command on a channel that the transport reads from. charge()
 * wires up the manager, registers the Datecs reader with each state manager, marks payment
 * settings online and schedules the charge. It then blocks until the first finished transaction
 * reports a state, and the tests check that state, the commands the reader got and the request the
 * backend recorded.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.FrameReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.toFrame
import com.torlatro.sdk.meta.AppInfo
import kotlinx.coroutines.channels.Channel
import com.torlatro.sdk.meta.create
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A card payment scheduled on the transactions manager, run by its state managers between a
 * Datecs reader (a stand-in answering at its link) and a local payments backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransactionsManagerTest {

    /**
     * Port 0 lets the system pick a free port, which charge() reads back through
     * server.address.port to build the API base URL. Nothing is served until backend() adds the
     * contexts and starts the server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Holds each transaction request body except validation calls, in arrival order; the tests
     * expect exactly one.
     */
    private val emv = mutableListOf<JSONObject>()

    /**
     * Must be called before charge() because it starts the server; result becomes the
     * EMV_CONVERSATION_RESULT of every main transaction reply.
     */
    private fun backend(result: String) {
        // Sends status 200 with the exact body length, then closes the response stream, which
        // completes the exchange.
        fun answer(exchange: com.sun.net.httpserver.HttpExchange, body: String) {
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Any configuration request gets an empty payload.
        server.createContext("/api/payment-configuration") { answer(it, """{"RESPONSE_PAYLOAD":{}}""") }
        // This context matches every path under /api/transactions/, so validation calls also
        // arrive here and are told apart by their suffix.
        server.createContext("/api/transactions/") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // Validation is always approved and is not recorded, so a declined result can only
            // come from the main transaction reply.
            if (exchange.requestURI.path.endsWith("/validation")) return@createContext answer(exchange, """{"EMV_CONVERSATION_RESULT":"TRANSACTION_APPROVED"}""")
            emv += request
            // The reply ends the exchange and carries one command, 0A020001, which reaches the
            // reader as command 0x0A02. The payload holds the card details read by the approved
            // test and the error text read by the declined test.
            answer(exchange, """{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","EMV_COMMANDS":["0A020001"],"EMV_CONVERSATION_RESULT":"$result",
                "RESPONSE_PAYLOAD":{"CARD_TYPE":"VISA","MASKED_PAN":"************4242","CARD_PAYMENT_UUID":"cp-1",
                "ERROR_MESSAGE_BODY_TEXT_KEY":"Declined by the issuer"}}""")
        }
        server.start()
    }

    /**
     * Stops with no delay, so the port is freed even when the test fails.
     */
    @After
    fun stop() = server.stop(0)

    private val info = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"),
    )
    /**
     * Only INIT_TRANSACTION is defined: a checksummed template whose AMOUNT parameter has six
     * fixed digits. This is why the amount 1250 reaches the reader as the data bytes 00 12 50.
     */
    private val configuration = ReaderConfiguration(0, "1", "1", PinByPassSupported.Unknown, ReaderSoftwareUpdate.None, mapOf(
        "INIT_TRANSACTION" to NamedCommandImpl(listOf(ParametrisedCommandImpl.parse(JSONObject(
            """{"HEX":"0A010001[AMOUNT]","HAS_CHECKSUM":true,"PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":6}}}"""
        ))), null),
    ))

    /**
     * Carries frames from the reader to the app. Unlimited capacity keeps send in cardReader from
     * suspending, and closing the channel after charge() makes the transport's receive lambda get
     * null.
     */
    private val toApp = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Collects the bytes the app writes and splits them into commands.
     */
    private val fromApp = FrameReader()
    private val received = mutableListOf<CroneCommand>()

    /** The card reader at its link, a card inserted: each command gets a reply with the card's answer. */
    private suspend fun cardReader(bytes: ByteArray): Boolean {
        // Each command the FrameReader returns is recorded and answered at once.
        fromApp.add(bytes).forEach { request ->
            received += request
            // The reply keeps the request's command and sequence, adds the value 0x0101, and
            // carries data 9F 26 followed by the command's low byte. For 0x0A01 that byte is 01,
            // which is why the backend later sees 0A0101019F2601.
            toApp.send(CroneCommand(request.command, 0x0101, byteArrayOf(0x9F.toByte(), 0x26, request.command.toByte()), request.sequence).toFrame())
        }
        return true
    }

    /**
     * Builds the whole payment stack from new objects, so backend() must already have run. The
     * result is the first state the first finished transaction reports within ten seconds.
     */
    private fun charge(): Transaction.State {
        val app = RuntimeEnvironment.getApplication()
        // The user is present from the start; the cast only narrows the nullable type of the
        // state.
        val users = MutableState.create<UserConfig?>(UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h"))
            as com.torlatro.sdk.commons.state.State<UserConfig>
        val translations = TranslationsImpl(app, users, Translations.keys, EventsLoop.main)
        // The transport reads frames from toApp and writes the app's bytes through cardReader.
        val transport = ReaderTransport.FactoryImpl().create(TransportType.Usb, { toApp.receiveCatching().getOrNull() }, ::cardReader)
        val reader = DatecsReaderV3(info, configuration, transport, translations)
        // The id reader-1 matches the one passed to register below, so both lookups reach the same
        // reader.
        val readers = MutableState.create(mapOf("reader-1" to (info to reader as Reader)))
        val manager = TransactionsManager.create(
            app,
            NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" }),
            AppInfo.create(app, "device-1"),
            object : LocationInfo { override val lastKnown = null },
            MerchantConfig(users),
            object : Analytics { override fun dispatch(event: Gdp.Event) = Unit },
            translations,
            object : AvailableReadersProvider { override val readers = readers },
            null,
            TransactionAccessibilityFactory.None,
        )
        // Each state manager gets the reader before the charge is scheduled.
        manager.stateManagers.forEach { it.register("reader-1", ReaderModel.DatecsV3, reader) }
        manager.paymentSettings.action(PaymentConfigurationManager.Action.IsOnline)

        // Filled from observer callbacks and drained by the test thread, so the test can block
        // with a timeout.
        val finished = LinkedBlockingQueue<Transaction.State>()
        manager.action(TransactionsManager.Action.ScheduleTransaction(1250, TransactionReference.Builder("order-1").build(), InternalTippingConfiguration(0)))
        // Whenever the manager holds a transaction, the first finished one is observed and each
        // state it reports is queued; poll below takes the earliest.
        manager.state.addObserver(StateObserver { state ->
            (state as? TransactionsManager.State.HasTransaction)?.finished?.firstOrNull()?.state?.addObserver(StateObserver { finished += it })
        })
        // If no state arrives within ten seconds, this fails with "not finished". Closing toApp
        // afterwards makes the transport's next read return null.
        return checkNotNull(finished.poll(10, TimeUnit.SECONDS)) { "not finished" }.also { toApp.close() }
    }

    @Test
    fun chargeOnAConnectedReaderIsApprovedWithTheCardDetails() {
        backend("TRANSACTION_APPROVED")
        // Any result other than Approved fails this cast, so the test also fails on a decline.
        val payload = (charge() as Transaction.State.Approved).payload
        assertEquals("************4242", payload.maskedPan)
        assertEquals("cp-1", payload.transactionId)
        assertEquals(1250L, payload.amount)
        // The reader was started for the amount, the backend got the card's answer, and the
        // backend's last command reached the reader.
        assertEquals(listOf(0x0A01.toShort(), 0x0A02.toShort()), received.map { it.command })
        // The amount 1250, padded to six digits as 001250, gives the data bytes 00 12 50. Masking
        // with 0xFF reads each byte as unsigned.
        assertEquals(listOf(0x00, 0x12, 0x50), received.first().data.map { it.toInt() and 0xFF })
        // This is the hex of the reply cardReader built for 0x0A01, sent as the first response
        // payload.
        assertEquals("0A0101019F2601", emv.single().getJSONArray("RESPONSE_PAYLOADS").getString(0).uppercase())
        // The backend receives the scheduled amount unchanged.
        assertEquals(1250, emv.single().getLong("AMOUNT"))
    }

    @Test
    fun declinedChargeFailsWithTheBackendsReason() {
        backend("TRANSACTION_DECLINED")
        // The description is the backend's ERROR_MESSAGE_BODY_TEXT_KEY text, passed through as it
        // is.
        val reason = (charge() as Transaction.State.Failed).reason
        assertEquals("Declined by the issuer", reason.description)
    }
}
