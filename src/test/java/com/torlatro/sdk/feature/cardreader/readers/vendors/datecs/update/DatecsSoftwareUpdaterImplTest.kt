/*
 * Runs DatecsSoftwareUpdaterImpl against a loopback HTTP server that plays the update backend. The
 * reader is one whose state the test sets and whose commands are queued. Each Updating state makes
 * the updater post the reader's payloads to the backend and turn the reply into a reader command.
 * A finished conversation records the target version in UpdateStorage, and a later Configured
 * state is checked against it. The updater runs on its own events loop, so results are awaited
 * through the blocking command queue.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A reader's software update conversation with a local backend, to the reader's reboot and back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatecsSoftwareUpdaterImplTest {

    /**
     * Port 0 picks a free port, read back when building the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableListOf<JSONObject>()
    /**
     * Commands arrive from the updater's thread; the blocking queue lets next wait for them.
     */
    private val commands = LinkedBlockingQueue<ReaderCommand>()
    private val readerState = MutableState.create<ReaderState>(object : ReaderState {})
    private val reader = object : Reader {
        override val state = readerState
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Pending versions are kept per reader serial; the tests read and set it for S1.
     */
    private val storage = UpdateStorage.create(app)
    private val descriptors = UpdateDescriptors(5, "2.0")

    /** The backend asks the reader once more, then ends the update; or answers [status]. */
    private fun backend(status: Int = 200) {
        // A request without CONVERSATION_CONTEXT opens a conversation and gets one more reader
        // command, a context and 40% progress. Any later request ends the conversation with a last
        // command.
        server.createContext("/api/readers/software-update/commands") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString()).also { requests += it }
            val body = if (!request.has("CONVERSATION_CONTEXT")) {
                """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND","EMV_COMMANDS":["A001"],"CONVERSATION_CONTEXT":"u1","PROGRESS":40}"""
            } else {
                """{"EMV_PROTOCOL_STATE":"ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED","EMV_COMMANDS":["B002"]}"""
            }.toByteArray()
            // The same body is sent whatever the status, so a 500 reply differs only in its status
            // code.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The updater is built only after the server starts, using the loopback URL under /api, a
        // fixed token, a fixed location and its own events loop, and is registered for the test
        // reader.
        DatecsSoftwareUpdaterImpl(
            storage,
            NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" }),
            AppInfo.create(app, "device-1"), Platform.info,
            object : LocationInfo { override val lastKnown = LocationData(51.5, -0.1, 10f) },
            EventsLoop.create("updater-test"),
        ).register("reader-1", ReaderModel.DatecsV2, reader)
    }

    @After
    fun stop() = server.stop(0)

    private fun info(version: String) = CardReaderInfo(
        ReaderModel.DatecsV2, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, version, "f1", "b1"),
    )

    /**
     * Publishes an Updating state for version 1.0 carrying the given conversation context and a
     * single one-byte payload.
     */
    private fun updating(context: String?, payload: Byte) = readerState.update {
        object : DatecsSoftwareUpdater.State.Updating {
            override val info = info("1.0")
            override val descriptors = this@DatecsSoftwareUpdaterImplTest.descriptors
            override val context = context
            override val payloads = listOf(byteArrayOf(payload))
            override val progress = 0
        }
    }

    /**
     * Publishes a Configured state whose info and configuration report the given version, with no
     * update flagged.
     */
    private fun configured(version: String) = readerState.update {
        object : DatecsSoftwareUpdater.State.Configured {
            override val info = info(version)
            override val configuration = ReaderConfiguration(0, version, "f1", PinByPassSupported.Unknown, ReaderSoftwareUpdate.None, emptyMap())
        }
    }

    /**
     * Waits up to 30 s for the updater's next command and fails with no command if none arrives.
     */
    private fun next() = checkNotNull(commands.poll(30, TimeUnit.SECONDS)) { "no command" }

    @Test
    fun updateRunsToTheRebootAndIsDoneWhenTheReaderComesBackOnTheNewVersion() {
        backend()
        // A null context starts the conversation; payload 1 is sent to the backend as the hex
        // string 01.
        updating(null, 1)
        val more = next() as DatecsSoftwareUpdater.Command.IssueReaderCommands
        // The backend's hex command A001 reaches the reader as the bytes A0 01.
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 1), more.commands.single())
        assertEquals(40, more.progress)

        // Handing back the context from the previous command continues the same conversation.
        updating(more.context, 2)
        val finish = next() as DatecsSoftwareUpdater.Command.Finish
        assertArrayEquals(byteArrayOf(0xB0.toByte(), 2), finish.commands.single())
        // Each request carried the reader's payload as hex, 01 then 02.
        assertEquals(listOf("01", "02"), requests.map { it.getJSONArray("RESPONSE_PAYLOADS").getString(0) })
        // The version code sent is the one from the descriptors, 5, not the reader's own 1.
        assertEquals(5, requests.last().getInt("SOFTWARE_VERSION_CODE"))
        // Finishing records 2.0 as pending for serial S1 before the reader restarts.
        assertEquals("2.0", storage.getPendingVersion("S1"))

        // The reader coming back on 2.0 matches the pending version, so the updater reports Done
        // and clears it.
        configured("2.0")
        assertEquals(DatecsSoftwareUpdater.Command.Done, next())
        assertNull(storage.getPendingVersion("S1"))
    }

    @Test
    fun backendErrorOrOtherSoftwareAfterTheRebootFailsTheUpdate() {
        backend(500)
        updating(null, 1)
        // A 500 status fails the update with BackendError.
        assertEquals(DatecsSoftwareUpdater.Error.BackendError, (next() as DatecsSoftwareUpdater.Command.Fail).error)

        // Sets a pending version directly, as a finished conversation would.
        storage.setPendingVersion("S1", "2.0")
        configured("1.0")
        // Coming back on 1.0 instead of 2.0 fails with VersionMismatch.
        assertEquals(DatecsSoftwareUpdater.Error.VersionMismatch, (next() as DatecsSoftwareUpdater.Command.Fail).error)
        configured("1.1")
        // A further configuration on yet another version brings no command within a second, so the
        // mismatch is reported once.
        assertNull(commands.poll(1, TimeUnit.SECONDS))
    }
}
