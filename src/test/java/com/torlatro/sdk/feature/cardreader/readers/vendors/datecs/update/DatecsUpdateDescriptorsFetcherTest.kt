/*
 * Runs DatecsUpdateDescriptorsFetcherImpl against a loopback HTTP server that always offers
 * version code 5, named 2.0, with a chosen status. Depending on its update flag, a Configured
 * state may make the fetcher ask the backend what software it has. The answer is compared with the
 * reader's version code and may become a Start or Fail command to the reader. Requests are
 * recorded so the tests can check which states led to a lookup and what each sent.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Whether a configured reader is started on a software update, as a local backend names the
 * software it has for the reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatecsUpdateDescriptorsFetcherTest {

    /**
     * Port 0 picks a free port, read back when building the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableListOf<JSONObject>()
    private val commands = LinkedBlockingQueue<ReaderCommand>()
    private val readerState = MutableState.create<ReaderState>(object : ReaderState {})
    private val reader = object : Reader {
        override val state = readerState
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }

    /**
     * The status is applied to a fixed body, so a failing lookup still carries a valid descriptor.
     */
    private fun backend(status: Int) {
        server.createContext("/api/readers/software-update") { exchange ->
            requests += JSONObject(exchange.requestBody.readBytes().decodeToString())
            val body = """{"SOFTWARE_VERSION_CODE":5,"SOFTWARE_VERSION_NAME":"2.0"}""".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // Created after the server starts and registered for the test reader; translations resolve
        // resource ids through the application and return keys unchanged.
        DatecsUpdateDescriptorsFetcherImpl(
            NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" }),
            object : Translations {
                override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any) = app.getString(id)
                override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any) = key
            },
            EventsLoop.create("update-test"),
            UpdateDebugger.updateDebugger,
        ).register("reader-1", ReaderModel.DatecsV2, reader)
    }

    @After
    fun stop() = server.stop(0)

    /** The reader is configured while it runs [versionCode], with an update that is [update]. */
    private fun configured(update: ReaderSoftwareUpdate, versionCode: Int) {
        readerState.update {
            object : DatecsSoftwareUpdater.State.Configured {
                override val info = CardReaderInfo(
                    ReaderModel.DatecsV2, "Reader", ReaderColor.Ocean, "S1",
                    ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(versionCode, "1.$versionCode", "f1", "b1"),
                )
                override val configuration = ReaderConfiguration(0, "1", "f1", PinByPassSupported.Unknown, update, emptyMap())
            }
        }
    }

    /**
     * Waits up to 30 s for the fetcher's next command and fails with no command if none arrives.
     */
    private fun next() = checkNotNull(commands.poll(30, TimeUnit.SECONDS)) { "no command" }

    @Test
    fun onlyADueUpdateToNewerSoftwareStarts() {
        backend(200)
        // No update flagged, so no lookup is made.
        configured(ReaderSoftwareUpdate.None, 1)
        // An optional update at code 5 is looked up, but the backend's 5 is not newer, so no
        // command follows.
        configured(ReaderSoftwareUpdate.Optional, 5)
        // A required update at code 4 is looked up, and 5 is newer, so a Start follows.
        configured(ReaderSoftwareUpdate.Required, 4)

        // The first command is Start, so the earlier states sent none.
        val start = next() as DatecsSoftwareUpdater.Command.Start
        assertEquals("2.0", start.descriptors.softwareVersionName)
        // Two requests, each with the reader's current code, show that the None state made no
        // lookup.
        assertEquals(listOf(5, 4), requests.map { it.getInt("SOFTWARE_VERSION_CODE") })
        // The identifier sent is the one the fetcher gives this reader's model.
        assertEquals("com.zalsavel.reader.datecs.2", requests.last().getString("READER_IDENTIFIER"))
    }

    @Test
    fun aFailedLookupFailsARequiredUpdateOnly() {
        backend(500)
        // With status 500, the optional lookup fails without sending a command.
        configured(ReaderSoftwareUpdate.Optional, 1)
        configured(ReaderSoftwareUpdate.Required, 1)

        // Only the required update is failed, with LookupFailed.
        val fail = next() as DatecsSoftwareUpdater.Command.Fail
        assertEquals(DatecsSoftwareUpdater.Error.LookupFailed, fail.error)
        // The message shown to the user is checked word for word.
        assertEquals("The card reader could not be updated", fail.message)
        // Both states made a lookup, though only one produced a command.
        assertEquals(2, requests.size)
    }
}
