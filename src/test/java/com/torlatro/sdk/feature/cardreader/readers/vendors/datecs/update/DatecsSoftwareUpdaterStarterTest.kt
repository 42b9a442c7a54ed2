/*
 * Checks DatecsSoftwareUpdaterStarter, which restarts a DatecsV1 reader after its state turns
 * Failed, with the network state and events loop under test control. With the network down, the
 * restart is scheduled on the loop. When the network connects, a restart is sent at once and the
 * scheduled one is cancelled, and forgetting the reader cancels it too. A DatecsV3 reader in the
 * same state gets no restart.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

/** A failed Datecs reader's update is restarted at once when online, and later when offline. */
class DatecsSoftwareUpdaterStarterTest {

    /** Runs posts at once and keeps scheduled blocks until the test runs them. */
    private val scheduled = mutableMapOf<Any, () -> Unit>()
    /**
     * Posts run inline, so the starter reacts synchronously; scheduled blocks are kept by tag, and
     * a second schedule with the same tag replaces the first.
     */
    private val eventsLoop = object : EventsLoop {
        override fun post(block: () -> Unit) = block()
        override fun schedule(tag: Any, delay: Long, unit: TimeUnit, block: () -> Unit) {
            scheduled[tag] = block
        }
        override fun cancel(tag: Any) {
            scheduled.remove(tag)
        }
        override fun asDispatcher() = Dispatchers.Unconfined
    }
    private val networkState = MutableState.create<Network.State>(Network.State.Disconnected)
    private val network = object : Network {
        override val state = networkState
    }
    /**
     * One Failed state object shared by both readers.
     */
    private val failed = object : ReaderState.Failed {}

    private class TestReader : Reader {
        override val state = MutableState.create<ReaderState>(object : ReaderState {})
        val commands = mutableListOf<ReaderCommand>()
        override fun command(command: ReaderCommand) {
            commands += command
        }
    }

    @Test
    fun failedReaderIsRestartedWhenTheNetworkAllows() {
        val starter = DatecsSoftwareUpdaterStarter(network, eventsLoop)
        val v1 = TestReader().also { starter.register("v1", ReaderModel.DatecsV1, it) }
        val v3 = TestReader().also { starter.register("v3", ReaderModel.DatecsV3, it) }

        v1.state.update { failed }
        v3.state.update { failed }
        assertEquals(emptyList<ReaderCommand>(), v1.commands)
        // Only one block is scheduled, for v1; v3's failure schedules nothing.
        assertEquals(1, scheduled.size)
        // Running the block by hand plays the delay running out.
        scheduled.values.single()()
        assertEquals(listOf(DatecsSoftwareUpdater.Command.Restart), v1.commands)

        networkState.update { Network.State.Connected }
        // Connecting sends a second restart at once.
        assertEquals(2, v1.commands.size)
        // The test never removed the block it ran, yet the map is empty, so the starter cancelled
        // its tag.
        assertEquals(emptyMap<Any, () -> Unit>(), scheduled)
        assertEquals(emptyList<ReaderCommand>(), v3.commands)
    }

    @Test
    fun aRestartStillWaitingForTheNetworkIsDroppedWhenTheReaderIsForgotten() {
        val starter = DatecsSoftwareUpdaterStarter(network, eventsLoop)
        val v1 = TestReader().also { starter.register("v1", ReaderModel.DatecsV1, it) }

        v1.state.update { failed }
        assertEquals(1, scheduled.size)
        // Forgetting the reader cancels its pending restart.
        starter.forget("v1")
        assertEquals(emptyMap<Any, () -> Unit>(), scheduled)
    }
}
