/*
 * Runs a whole configuration against an in-process HTTP server and a DatecsReaderV3 whose bytes
 * are answered in memory, then checks what the server received and what ConfigurationStorage kept.
 * backend registers the conversation handler and starts the server, so each test calls it before
 * connect. connect wires a fresh reader, configurator and starter to the shared storage and blocks
 * until the reader reaches Configured or Failed. Because storage outlives a single connect, a
 * second call shows whether a stored configuration is reused.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.storage.DatabaseWrapperImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.FrameReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.toFrame
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * A connected reader without a configuration, configured by its conversation with the backend's
 * configuration endpoint (a local server), the reader a stand-in answering at its link.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderConfiguratorTest {

    /**
     * Port 0 lets the system pick a free port, read back through server.address when the network
     * module is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableListOf<JSONObject>()

    /**
     * Answers READY_TO_ISSUE_COMMAND with one reader command under context "c-1", and any other
     * state with finish, so a conversation that reaches the finish takes two requests.
     */
    private fun backend(finish: String) {
        server.createContext("/api/datecs/config") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            requests += request
            val body = if (request.getString("EMV_PROTOCOL_STATE") == "READY_TO_ISSUE_COMMAND") {
                """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND","CONVERSATION_CONTEXT":"c-1","EMV_COMMANDS":[{"HEX":"0B010001"}]}"""
            } else finish
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * Stop delay 0 shuts the server down at once after each test.
     */
    @After
    fun stop() = server.stop(0)

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Version 4, with creation and upgrades delegated to ConfigurationStorage, so the tables are
     * the ones the storage defines.
     */
    private val helper = object : SQLiteOpenHelper(app, "configurator-test.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) = ConfigurationStorage.onCreate(db)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = ConfigurationStorage.onUpgrade(db, oldVersion, newVersion)
    }
    private val storage = ConfigurationStorage.create(DatabaseWrapperImpl { helper.writableDatabase })
    private val user = UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h")
    private val info = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw1", "1"),
    )

    /** Connects a reader stand-in under the tag and waits for its configuration to end. */
    private fun connect(): ReaderState {
        // The cast only changes the static type; the state holds a non-null user throughout.
        @Suppress("UNCHECKED_CAST")
        val users = MutableState.create<UserConfig?>(user) as com.torlatro.sdk.commons.state.State<UserConfig>
        val translations = TranslationsImpl(app, users, Translations.keys, EventsLoop.main)
        // Bytes going to the app; unlimited capacity keeps send in the write callback from
        // suspending, and close at the end makes further receives yield null.
        val toApp = Channel<ByteArray>(Channel.UNLIMITED)
        val frames = FrameReader()
        // The write callback feeds what the app writes into FrameReader and, for each whole
        // request, queues a reply that keeps the request's command and sequence, with 0x0101 and
        // the single byte 0x55 as its other fields.
        val transport = ReaderTransport.FactoryImpl().create(TransportType.Usb, { toApp.receiveCatching().getOrNull() }) { bytes ->
            frames.add(bytes).forEach { request ->
                toApp.send(CroneCommand(request.command, 0x0101, byteArrayOf(0x55), request.sequence).toFrame())
            }
            true
        }
        val reader = DatecsReaderV3(info, null, transport, translations)
        // The base ends in /api, so requests reach the /api/datecs/config context registered by
        // backend.
        val network = NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" })
        val loop = EventsLoop.create("configurator-test")
        listOf(
            ReaderConfiguratorImpl(storage, network, AppInfo.create(app, "device-1"), Platform, object : LocationInfo { override val lastKnown = null }, users, translations, loop),
            ReaderConfiguratorStarter(network, loop),
        ).forEach { it.register("reader-1", info.model, reader) }
        val ended = LinkedBlockingQueue<ReaderState>()
        // Only the two terminal states are queued; states passed on the way are ignored.
        reader.state.addObserver(StateObserver { if (it is ReaderState.Configured || it is ReaderState.Failed) ended += it })
        // Waits at most 10 seconds, failing with "not configured" otherwise; closing the channel
        // afterwards ends reads from this connection.
        return checkNotNull(ended.poll(10, TimeUnit.SECONDS)) { "not configured" }.also { toApp.close() }
    }

    @Test
    fun theBackendsConversationConfiguresTheReaderOnceAndTheStoredConfigurationServesNextTime() {
        // The finish carries one named block, INIT_TRANSACTION, and SUPPORTS_PIN_BYPASS true,
        // which the stored configuration must show as its key set and as Supported.
        backend("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","RESPONSE_PAYLOAD":{"SUPPORTS_PIN_BYPASS":true,"READER_SOFTWARE_UPDATE":"OPTIONAL",
            "NAMED_COMMAND_BLOCKS":{"INIT_TRANSACTION":{"COMMANDS":[{"HEX":"0A010001[AMOUNT]","PARAMETERS":{"AMOUNT":{"FIXED_LENGTH":6}}}]}}}}""")
        assertTrue(connect() is ReaderState.Configured)
        // The reader's answer to the backend's batch went back within the backend's context.
        assertEquals(listOf("READY_TO_ISSUE_COMMAND", "RESPONSE_FROM_READER"), requests.map { it.getString("EMV_PROTOCOL_STATE") })
        assertEquals("c-1", requests[1].getString("CONVERSATION_CONTEXT"))
        // The in-memory reader's reply to the backend's command, as hex; upper-cased so the
        // comparison does not depend on the case the configurator writes.
        assertEquals("0B01010155", requests[1].getJSONArray("RESPONSE_PAYLOADS").getString(0).uppercase())
        // Looked up by tag, user id, user hash and 1; the non-null assertion makes a missing row
        // fail here.
        val stored = storage.get("reader-1", "u-1", "h", 1)!!
        assertEquals(setOf("INIT_TRANSACTION"), stored.namedCommands.keys)
        assertEquals(com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported.Supported, stored.pinByPassSupport)

        // Connected again, the reader gets the stored configuration without asking the backend.
        assertTrue(connect() is ReaderState.Configured)
        // Still two: the second connect, with a new reader over the same storage, sent nothing to
        // the server.
        assertEquals(2, requests.size)
    }

    @Test
    fun aFinishWithoutNamedCommandsFailsTheConfiguration() {
        backend("""{"EMV_PROTOCOL_STATE":"COMMUNICATION_FINISHED","RESPONSE_PAYLOAD":{}}""")
        // The terminal state is the configurator's own Failed carrying EmptyPayload; the cast
        // fails the test if Configured came instead.
        assertEquals(ReaderConfigurator.Error.EmptyPayload, (connect() as ReaderConfigurator.State.Failed).error)
        // Nothing is stored after a failed configuration, so a later lookup under the same key
        // finds no configuration.
        assertEquals(null, storage.get("reader-1", "u-1", "h", 1))
    }
}
