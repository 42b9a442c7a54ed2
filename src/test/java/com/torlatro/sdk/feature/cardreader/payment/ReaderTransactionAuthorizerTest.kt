/*
 * Runs ReaderTransactionAuthorizer against a local JDK HttpServer that serves as the payments
 * backend. The fake reader's responses are set as reader state, and its commands are collected
 * from another thread. The backend answers the first EMV post with a command for the reader and a
 * context, and the second with a final command and the given result. converse drives both rounds
 * and checks what was posted; each test then checks the last command for approval or decline.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A transaction's EMV conversation between a reader and a local payments backend, to approval or
 * decline.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderTransactionAuthorizerTest {

    /**
     * Port 0 lets the system pick a free port on the loopback address, which is read back later
     * from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableListOf<JSONObject>()
    /**
     * A blocking queue, because commands arrive from the authorizer's events loop while the test
     * waits in poll.
     */
    private val commands = LinkedBlockingQueue<ReaderCommand>()
    private val readerState = MutableState.create<ReaderState>(object : ReaderState {})
    private val reader = object : Reader {
        override val state = readerState
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }
    private val info = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"),
    )
    private val transaction = TransactionInfo(
        UUID.randomUUID(), 1000, GratuityInfo.Value(150), PaymentConfiguration(emptyList()),
        TransactionReference.Builder("order-1").build(),
    )

    /** The backend asks the reader once more, then ends the conversation with [result]. */
    private fun backend(result: String) {
        // The path carries the transaction id, and the base URL given to NetworkModule ends in
        // /api to match it.
        server.createContext("/api/transactions/${transaction.id}/emv") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString()).also { requests += it }
            // A post without CONVERSATION_CONTEXT is taken as the start: the reply asks the reader
            // to run A001 and hands back context c1. Any later post ends the conversation with
            // B002, the result and the card details.
            val body = if (!request.has("CONVERSATION_CONTEXT")) {
                """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND","EMV_COMMANDS":["A001"],"CONVERSATION_CONTEXT":"c1"}"""
            } else {
                """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED","EMV_COMMANDS":["B002"],
                   "EMV_CONVERSATION_RESULT":"$result","RESPONSE_PAYLOAD":{"CARD_TYPE":"VISA","MASKED_PAN":"************4242",
                   "AUTHORIZATION_CODE":"A1","CARD_PAYMENT_UUID":"cp-1","ERROR_MESSAGE_BODY_TEXT_KEY":"declined_by_issuer"}}"""
            }.toByteArray()
            // The body length is known, so it is sent as a fixed-length response before the body
            // is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /**
     * Stops the server with no wait after each test.
     */
    @After
    fun stop() = server.stop(0)

    private fun converse(): ReaderCommand {
        val app = RuntimeEnvironment.getApplication()
        // Starts with no user config.
        val users = MutableState.create<UserConfig?>(null) as com.torlatro.sdk.commons.state.State<UserConfig>
        val translations = object : Translations {
            override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any) = app.getString(id)
            override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any) = "text:$key"
        }
        // A dedicated events loop, shared by the authorizer, the analytics reporter and the
        // calendar factory.
        val eventsLoop = EventsLoop.create("transactions-test")
        ReaderTransactionAuthorizer(
            NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" }),
            AppInfo.create(app, "device-1"), Platform,
            object : LocationInfo { override val lastKnown = LocationData(51.5, -0.1, 10f) },
            translations, eventsLoop, users,
            TransactionAnalyticsReporter(object : Analytics { override fun dispatch(event: Gdp.Event) = Unit }, users, eventsLoop),
            FastContactlessManager.create(), CalendarFactory(users, eventsLoop),
        ).register("reader-1", ReaderModel.DatecsV3, reader)

        // The first reader response has no context, which starts the conversation with the
        // backend.
        respond(null, byteArrayOf(1))
        val more = next() as ReaderTransactionAuthorizer.Command.IssueReaderCommands
        // The backend's hex string A001 reaches the reader as the bytes A0 01.
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 1), more.commands.single())

        // Answering with the context from that command (c1) makes the backend finish the
        // conversation.
        respond(more.context, byteArrayOf(2))
        val end = next()
        val sent = requests.last()
        // The reader's payload byte 2 is posted as the hex string 02.
        assertEquals("02", sent.getJSONArray("RESPONSE_PAYLOADS").getString(0))
        // 1150 is the 1000 amount plus the 150 gratuity.
        assertEquals(1150, sent.getLong("AMOUNT"))
        assertEquals("order-1", sent.getJSONObject("REFERENCES").getString("apiReference"))
        assertEquals("S1", sent.getString("READER_SERIAL_NUMBER"))
        return end
    }

    private fun respond(context: String?, payload: ByteArray) {
        readerState.update {
            object : TransactionReaderStates.ReaderResponded {
                override val info = this@ReaderTransactionAuthorizerTest.info
                override val transaction = this@ReaderTransactionAuthorizerTest.transaction
                override val context = context
                override val payloads = listOf(payload)
                override val entryMode = CardEntryMode.Contactless
            }
        }
    }

    /**
     * Waits up to ten seconds for the authorizer's next command, and fails with "no command" if
     * none comes.
     */
    private fun next() = checkNotNull(commands.poll(10, TimeUnit.SECONDS)) { "no command" }

    @Test
    fun approvedConversationGivesThePaymentsCardDetails() {
        backend("TRANSACTION_APPROVED")
        val approved = converse() as ReaderTransactionAuthorizer.Command.Approved
        // The final B002 arrives with the approval as the bytes B0 02. The payload holds the
        // backend's card details, the 150 tip and the order reference.
        assertArrayEquals(byteArrayOf(0xB0.toByte(), 2), approved.commands.single())
        assertEquals("************4242", approved.payload.maskedPan)
        assertEquals("cp-1", approved.payload.transactionId)
        assertEquals(150L, approved.payload.gratuityAmount)
        assertEquals("order-1", approved.payload.reference?.id)
    }

    @Test
    fun declinedConversationFailsWithTheBackendsText() {
        backend("TRANSACTION_DECLINED")
        val declined = converse() as ReaderTransactionAuthorizer.Command.Declined
        // The decline reason is the backend's text key passed through translations, which adds the
        // prefix text:.
        assertEquals("text:declined_by_issuer", declined.reason.description)
    }
}
