/*
 * Handles a USB card reader being attached. It finishes at once when there is no attached device;
 * otherwise it builds a view model that reaches the readers manager and active transactions only
 * through callbacks defined here, then reacts to that view model's direct-pair URI state. On
 * success it builds an https link and routes it one of three ways, depending on SDK initialization
 * and any active transaction. The suspend helpers each add a StateObserver to the readers manager
 * state, resume on the state they wait for, and remove the observer on resume or cancellation.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.readersManagerState
import com.torlatro.sdk.feature.cardreader.ui.transactionsManager
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.features.ActionUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.seconds

class ReaderUsbDeviceAttachedActivity : UsbDeviceAttachedActivity() {
    private val logger = Log["ReaderUsbDeviceAttachedActivity"]

    /**
     * Lazy lookups resolve on first access, so they must not be read before setContentView in
     * onCreate; NONE skips synchronization, so access stays on one thread (here the lifecycleScope
     * main dispatcher).
     */
    private val pairingProgressIndicator: CircularProgressIndicator by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.pairingProgressIndicator) }
    private val statusTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.statusTextView) }
    private val approvedAnimImageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.approvedAnimImageView) }
    private val crossImageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.crossImageView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader_usb_device_attached)

        // Without an attached device nothing else runs: no view model, no observers, no click
        // listener.
        val usbDevice = attachedUsbDevice ?: run {
            finish()
            return
        }

        val usbManager = UsbManager.create(this)
        val bluetooth = Bluetooth.create(this)

        // The factory runs only when no retained instance exists, so after a configuration change
        // the existing view model keeps the device and provider it was first built with.
        val viewModel: ReaderUsbDeviceAttachedViewModel by viewModels {
            getViewModelFactory(ConnectedReaderInfoProvider.create(usbManager, bluetooth), usbDevice)
        }

        handleDirectPairUriState(viewModel)

        crossImageView.setOnClickListener { finish() }
    }

    private fun getViewModelFactory(
        connectedReaderInfoProvider: ConnectedReaderInfoProvider,
        usbDevice: UsbDevice,
    ) = viewModelFactory {
        // Each callback is a lambda or method reference into this activity, so the view model
        // never touches CardReaderFeature configuration directly.
        initializer {
            ReaderUsbDeviceAttachedViewModel(
                readerInfoProvider = connectedReaderInfoProvider,
                usbDevice = usbDevice,
                getActiveTransaction = { getActiveTransaction() },
                hasActiveReader = { hasActiveReader() },
                waitReaderConnectToUsb = { waitReaderToBeConnectedWithUsb(it) },
                getPairedReaders = this@ReaderUsbDeviceAttachedActivity::getPairedReaders,
            )
        }
    }

    /**
     * Collection is tied to lifecycleScope and stops when the activity is destroyed; Fetching
     * changes nothing, leaving the progress indicator as laid out.
     */
    private fun handleDirectPairUriState(model: ReaderUsbDeviceAttachedViewModel) {
        model.directPairUriState
            .onEach { state ->
                when (state) {
                    is DirectPairUriState.Fetching -> {}
                    is DirectPairUriState.Failed -> finish()
                    is DirectPairUriState.AlreadyPaired -> showReaderConnected()
                    is DirectPairUriState.Successful -> handleDirectPairSuccess(state)
                }
            }
            .launchIn(lifecycleScope)
    }

    private fun handleDirectPairSuccess(state: DirectPairUriState.Successful) {
        val host = getString(R.string.app_link_direct_pair_http_host)
        // The leading slash is stripped because appendPath encodes "/" inside a segment rather
        // than treating it as a separator.
        val path = getString(R.string.app_link_direct_pair_http_path).removePrefix("/")

        val builder = Uri.Builder()
            .scheme("https")
            .authority(host)
            .appendPath(path)

        state.queryParams.forEach { (k, v) ->
            builder.appendQueryParameter(k, v)
        }

        val uri = builder.build()
        logger.d("Uri is $uri")

        // Before the SDK is initialized, the link is sent as ACTION_VIEW to this app's own
        // package; it is only shown after the success tick if some activity resolves it, otherwise
        // the screen just closes.
        if (!TorlatroSDK.isInitialized) {
            val i = Intent(Intent.ACTION_VIEW, uri)
                .setPackage(packageName)

            if (i.resolveActivity(packageManager) != null) {
                showReaderConnected(intent = i)
            } else {
                finish()
            }
        } else if (state.activeTransaction != null) {
            state.activeTransaction.action(Transaction.Action.DirectPair(uri.toString()))
            finish()
        } else {
            // Assigning flags replaces any flags the returned intent already carried with
            // FLAG_ACTIVITY_CLEAR_TOP alone.
            val i = ActionUtils.show(CardReaderAction.DirectPair(uri), this@ReaderUsbDeviceAttachedActivity)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
            finish()
        }
    }

    /**
     * Takes the most recently listed active transaction; an empty list, a non-Transaction element,
     * or any RuntimeException while reading configuration gives null.
     */
    fun getActiveTransaction(): Transaction? {
        return try {
            val transactions = CardReaderFeature.Configuration.transactionsManager.activeTransactions
            transactions.value.lastOrNull() as? Transaction
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * Resolves to the reader infos of the first state that is neither Initial nor Loading; other
     * settled states, a RuntimeException, or no settled state within 3 seconds all give an empty
     * list.
     */
    suspend fun getPairedReaders(): List<CardReaderInfo> {
        return withTimeoutOrNull(3.seconds) {
            try {
                val state = CardReaderFeature.Configuration.readersManagerState
                suspendCancellableCoroutine { continuation ->
                    val observer = object : StateObserver<ReadersManager.State> {
                        override fun onNext(value: ReadersManager.State) {
                            // Initial and Loading are ignored so the answer reflects a settled
                            // manager, not a startup snapshot.
                            if (value !is ReadersManager.State.Initial && value !is ReadersManager.State.Loading) {
                                state.removeObserver(this)
                                val readers = (value as? ReadersManager.State.HasReaders)?.readers?.map { it.info } ?: emptyList()
                                continuation.resume(readers)
                            }
                        }
                    }
                    state.addObserver(observer)
                    // On timeout the coroutine is cancelled and this detaches the observer so it
                    // cannot resume a finished continuation later.
                    continuation.invokeOnCancellation { state.removeObserver(observer) }
                }
            } catch (e: RuntimeException) {
                emptyList()
            }
        } ?: emptyList()
    }

    /**
     * Has no timeout: suspends until the first settled state and returns true only when that state
     * is SelectedReader.
     */
    suspend fun hasActiveReader(): Boolean {
        return try {
            val state = CardReaderFeature.Configuration.readersManagerState
            // This inner return exits the function directly with the resumed value.
            return suspendCancellableCoroutine { continuation ->
                val observer = activeReaderObserver(state, continuation)
                state.addObserver(observer)
                continuation.invokeOnCancellation { state.removeObserver(observer) }
            }
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun activeReaderObserver(
        state: State<ReadersManager.State>,
        continuation: CancellableContinuation<Boolean>,
    ): StateObserver<ReadersManager.State> {
        return object : StateObserver<ReadersManager.State> {
            override fun onNext(value: ReadersManager.State) {
                if (value !is ReadersManager.State.Initial && value !is ReadersManager.State.Loading) {
                    state.removeObserver(this)
                    continuation.resume(value is ReadersManager.State.SelectedReader)
                }
            }
        }
    }

    /**
     * Waits up to 5 seconds and returns normally whether the reader appeared, the time ran out, or
     * the state could not be read, so callers cannot tell these cases apart.
     */
    suspend fun waitReaderToBeConnectedWithUsb(serialNumber: String) {
        withTimeoutOrNull(5.seconds) {
            val state = try {
                CardReaderFeature.Configuration.readersManagerState
            } catch (e: RuntimeException) {
                // Leaves the timeout block early with Unit when configuration access throws.
                return@withTimeoutOrNull
            }
            suspendCancellableCoroutine { continuation ->
                val observer = readerConnectedObserver(state, continuation, serialNumber)
                state.addObserver(observer)
                continuation.invokeOnCancellation { state.removeObserver(observer) }
            }
        }
    }

    private fun readerConnectedObserver(
        state: State<ReadersManager.State>,
        continuation: CancellableContinuation<Unit>,
        serialNumber: String,
    ): StateObserver<ReadersManager.State> {
        // Unlike the other observers, this one keeps listening through every state until the
        // serial is listed or the wait is cancelled.
        val observer = object : StateObserver<ReadersManager.State> {
            override fun onNext(value: ReadersManager.State) {
                // Resumes once a reader with the given serial number is listed
                val foundReader = (value as? ReadersManager.State.HasReaders)?.readers
                    ?.asSequence()
                    ?.find { it.info.serial == serialNumber }
                if (foundReader != null) {
                    state.removeObserver(this)
                    continuation.resume(Unit)
                }
            }
        }
        return observer
    }

    /**
     * The success tick stays on screen for 3 seconds, then starts the optional intent and closes
     * the activity.
     */
    private fun showReaderConnected(intent: Intent? = null) {
        val drawable = AnimatedVectorDrawableCompat.create(this@ReaderUsbDeviceAttachedActivity, R.drawable.payment_reader_tick_animated)!!
        pairingProgressIndicator.visibility = View.INVISIBLE
        approvedAnimImageView.setImageDrawable(drawable)
        approvedAnimImageView.visibility = View.VISIBLE
        statusTextView.text = getString(R.string.pairing_bonding_success_title)

        // If the activity is destroyed during the delay, the coroutine is cancelled: the intent is
        // never started, and finally still stops the animation.
        lifecycleScope.launch {
            try {
                drawable.start()
                delay(3.seconds)
                if (intent != null) {
                    startActivity(intent)
                }
                finish()
            } finally {
                drawable.stop()
            }
        }
    }
}
