/*
 * Pairs one Bluetooth reader in a single timed attempt. start moves the state from Idle to Bonding
 * and runs bond on an IO coroutine. bond opens the peripheral, reads the reader's info through a
 * short-lived transport and checks the model. It then writes a fresh random key over the same
 * link, stores the key under the address and saves the reader with the readers manager. The
 * result, Bonded or Failed, is published through state. cancel fails a running attempt and cancels
 * the coroutine scope.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.PowerTransportReaderWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriter
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The whole bond, connecting included, must finish within this many seconds.
 */
internal const val BONDING_TIMEOUT_SEC = 15L

/**
 * Pairs the reader found at [address]: connects to it over Bluetooth LE, checks that it is of the
 * model picked, hands it a new channel key over its CN characteristic, keeps that key under the
 * reader's tag (its address) and saves the reader with the readers manager, which connects it
 * from then on.
 */
internal interface ReaderBonder {
    /**
     * Moves only forward: Idle, then Bonding, then either Bonded or Failed.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun start()

    fun cancel()

    /**
     * toString gives only the class name, so Bonded's tag and info stay out of logs of the state.
     */
    sealed class State {
        object Idle : State()
        object Bonding : State()
        class Bonded(val tag: String, val info: CardReaderInfo) : State()

        /** Not reached, not of the model picked, or it did not take the key. */
        object Failed : State()

        override fun toString(): String = javaClass.simpleName
    }

    companion object {
        fun create(
            bluetooth: Bluetooth,
            readersManager: ReadersManager,
            keysStorage: EncryptionKeysStorage,
            model: ReaderModel,
            name: String,
            address: String,
            color: ReaderColor,
            userConfig: com.torlatro.sdk.commons.state.State<UserConfig>,
            usbManager: UsbManager,
            transactionsManager: TransactionsManager,
        ): ReaderBonder = ReaderBonderImpl(
            bluetooth, readersManager, keysStorage, model, name, address, color,
            TransportReaderWriter.FactoryImpl(usbManager), ReaderTransport.FactoryImpl(),
        )
    }
}

/**
 * Owns its own coroutine scope, a Job on Dispatchers.IO. The scope lives and dies with this
 * bonder, and cancel ends it.
 */
private class ReaderBonderImpl(
    private val bluetooth: Bluetooth,
    private val readersManager: ReadersManager,
    private val keysStorage: EncryptionKeysStorage,
    private val model: ReaderModel,
    private val name: String,
    private val address: String,
    private val color: ReaderColor,
    private val readerWriterFactory: TransportReaderWriter.Factory,
    private val transportFactory: ReaderTransport.Factory,
) : ReaderBonder, CoroutineScope by CoroutineScope(Dispatchers.IO + Job()) {
    private val logger = Log.get("ReaderBonder")
    private val mutableState = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Idle)
    override val state: com.torlatro.sdk.commons.state.State<ReaderBonder.State> = mutableState

    override fun start() {
        // Goes on only when update returns true, which here means Idle became Bonding. A second
        // start call, or a start after the attempt has ended, does nothing.
        if (!mutableState.update { if (it == ReaderBonder.State.Idle) ReaderBonder.State.Bonding else it }) return
        launch {
            // 15 seconds times 1000 gives 15000 ms. On timeout bond is cancelled, and its finally
            // still disconnects before this yields null.
            val bonded = withTimeoutOrNull(BONDING_TIMEOUT_SEC * 1000) { bond() }
            // A null here covers both a timeout and a refused reader, and both become Failed.
            mutableState.update { bonded ?: ReaderBonder.State.Failed }
        }
    }

    private suspend fun bond(): ReaderBonder.State? {
        // Opens the link to the peripheral at address. The cast requires the Bluetooth
        // reader-writer to support writeCn.
        val readerWriter = readerWriterFactory.createBluetooth(bluetooth.peripheral(address, 2, false)) as PowerTransportReaderWriter
        try {
            val transport = transportFactory.create(TransportType.Bluetooth, readerWriter::read, readerWriter::write)
            // The transport is closed straight after reading the info, but the readerWriter stays
            // open so the key can be written over it next.
            val readerInfo = try {
                transport.getReaderInfo()
            } finally {
                transport.close()
            }
            // Refuses a reader that gives no info or that reports a model other than the one
            // picked. For example, a DatecsV2 answering a DatecsV3 pairing is refused.
            if (readerInfo == null || readerInfo.readerModel != model) {
                logger.e("$address is not a $model reader: $readerInfo")
                return null
            }
            // 16 random bytes from SecureRandom make a new 128-bit key for every pairing.
            val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
            if (!readerWriter.writeCn(key)) {
                logger.e("$address did not take its channel key")
                return null
            }
            // The key is stored before the reader is saved, so it is already kept under the
            // address when the readers manager gets the reader.
            keysStorage.store(address, key)
            // The color the reader reports wins, unless it is Unknown. In that case the color seen
            // while scanning is used. The capabilities are the same fixed set the analytics
            // reporter uses to identify models.
            val info = CardReaderInfo(
                model = model,
                name = name,
                color = readerInfo.readerColor.takeIf { it != ReaderColor.Unknown } ?: color,
                serial = readerInfo.serialNumber,
                capabilities = ReaderCapabilities(true, true, true, false, false),
                software = ReaderSoftwareInfo(0, "", "", ""),
            )
            // The address doubles as the tag of the saved reader and as the key's tag.
            readersManager.action(ReadersManager.Action.Save(address, info, PairedReader))
            logger.d("Paired $info at $address")
            return ReaderBonder.State.Bonded(address, info)
        } finally {
            // Runs on success, on refusal, on exception and on cancellation, so the pairing link
            // never stays open.
            readerWriter.disconnect()
        }
    }

    override fun cancel() {
        // Only a running attempt turns Failed. A finished Bonded or Failed state is kept, then the
        // scope is cancelled so the bond coroutine stops.
        mutableState.update { if (it == ReaderBonder.State.Bonding) ReaderBonder.State.Failed else it }
        (this as CoroutineScope).cancel()
    }

    /**
     * The reader as pairing leaves it: the link used for pairing is closed, and the readers
     * manager reaches the reader anew, so it takes no commands.
     */
    private object PairedReader : Reader, ReaderState {
        /**
         * The object is its own state, so anything observing it sees one fixed ReaderState.
         */
        override val state: com.torlatro.sdk.commons.state.State<ReaderState> = MutableState.create<ReaderState>(this)

        override fun command(command: ReaderCommand) = Unit
    }
}
