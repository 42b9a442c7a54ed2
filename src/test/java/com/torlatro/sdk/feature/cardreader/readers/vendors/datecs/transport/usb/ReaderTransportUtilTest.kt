/*
 * Connects through ReaderTransportUtil to a Bluetooth LE reader served inside the test, after
 * turning on the multi-connection feature for a signed-in user. It checks that the transport sends
 * a command and returns the reader's reply, and that the reader saw a 0x99 command before the
 * test's own. It also checks that the transport reports itself disconnected when the reader goes
 * away.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import android.app.Application
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.DatecsReaderStandIn
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/**
 * A reader's transport as the readers get it: over Bluetooth LE to a Datecs reader stand-in,
 * through the multi-connection transport the app's features turn on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderTransportUtilTest {

    @Test
    fun aReaderOnBluetoothIsReachedThroughItsTransportUntilItGoesAway() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        val reader = DatecsReaderStandIn("00:11:22:33:44:55", "S123", "zalsaVel 0123") {
            // Each reply repeats the command with 0x0101 and its data prefixed by two fixed bytes,
            // so the reply can be checked against what was sent.
            CroneCommand(it.command, 0x0101, byteArrayOf(0x9F.toByte(), 0x26) + it.data)
        }.apply { attach() }
        // The feature depends on a user config being ready; the test waits until
        // multiConnectionFeature turns true before creating the util.
        UsbFeatureManager.onUserConfigReady(app, MutableState.create(UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h")))
        withTimeout(5_000) { UsbFeatureManager.create().multiConnectionFeature.first { it } }

        val util = ReaderTransportUtil.create(UsbManager.create(app), Bluetooth.create(app), "0123", "S123", reader.address)
        assertTrue(util.isMultiReaderConnectionEnabled())
        // Finding and connecting can take a while, hence the 20-second limit; a null transport
        // fails the test.
        val transport = checkNotNull(withTimeout(20_000) { util.getTransport() })

        // Forty bytes, 0 to 39, as command data.
        val data = ByteArray(40) { it.toByte() }
        val reply = transport.send(CommandBuilder(0x0A01, 0x0001).data(data).build(), 5_000) as Send.Successful
        assertArrayEquals(byteArrayOf(0x9F.toByte(), 0x26) + data, reply.response.data)
        // The transport sent 0x99 itself before the test's command reached the reader.
        assertEquals(listOf(0x99.toShort(), 0x0A01.toShort()), reader.received.map { it.command })
        assertTrue(transport.isPoweredOn())

        // Once the reader goes away, the connected state must turn false within ten seconds.
        reader.goAway()
        withTimeout(10_000) { transport.connectedState.first { !it } }
    }
}
