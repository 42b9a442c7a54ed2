/*
 * Drives the readers screen from one ReaderSettings that the pairing manager creates after
 * sign-in. Each settings state is stored in current, and show rebuilds the views from it and from
 * selected. show chooses between the selected reader's details, the paired list, the model or
 * device pickers, progress and the end of a pairing. Each button sends the matching action back to
 * the settings. back and the back key unwind one step before leaving the screen.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.zalsavel.android.auth.BrowserLoginSpec
import com.zalsavel.android.auth.TorlatroAuth

/**
 * The card readers screen: the paired readers, and pairing of a new one. A merchant not signed in
 * signs in through the browser first. A tap on a reader shows its details, where it can be
 * forgotten; pairing goes through the readers settings' states (pick a model, pick a device,
 * bonding, bonded or failed).
 */
class CardReadersActivity : AppCompatActivity() {

    /**
     * Null until sign-in succeeds, so taps before that do nothing.
     */
    private var settings: ReaderSettings? = null
    /**
     * The last state seen; show reads it, so the observer sets it before calling show.
     */
    private var current: ReaderSettings.State = ReaderSettings.State.Idle
    private val observer = StateObserver<ReaderSettings.State> { current = it; show() }

    /** The tag of the reader whose details are shown. */
    private var selected: String? = null

    /**
     * A tap on a paired reader stores its tag and shows its details.
     */
    private val pairedReaders by lazy { PairedReadersAdapter(layoutInflater) { selected = it; show() } }
    /**
     * Forgetting clears the selection first, so the screen falls back to the list.
     */
    private val readerInfo by lazy {
        ReaderInfoAdapter(layoutInflater) { selected = null; settings?.action(ReaderSettings.Action.Forget(it.tag)) }
    }

    /**
     * These views are looked up on each access.
     */
    private val message: TextView get() = requireViewById(R.id.torlatro_card_readers_message)
    private val list: RecyclerView get() = requireViewById(R.id.torlatro_card_readers_list)
    private val choices: LinearLayout get() = requireViewById(R.id.torlatro_card_readers_choices)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torlatro_activity_card_readers)
        requireViewById<Button>(R.id.torlatro_card_readers_pair).setOnClickListener { settings?.action(ReaderSettings.Action.PairNew) }
        requireViewById<Button>(R.id.torlatro_card_readers_cancel).setOnClickListener { back() }
        val auth = TorlatroAuth.getInstance()
        // If the login ends without a session, the screen closes.
        if (auth.isLoggedIn()) showReaders() else auth.login(BrowserLoginSpec(this)) { if (auth.isLoggedIn()) showReaders() else finish() }
    }

    private fun showReaders() {
        // Start is sent after the observer is added, so the states it produces are observed.
        settings = InternalDependencyHolder.instance.pairingManager.createReaderSettings().apply {
            state.addObserver(observer, EventsLoop.main)
            action(ReaderSettings.Action.Start)
        }
    }

    override fun onDestroy() {
        // Stop is sent only when settings exist, that is after sign-in.
        settings?.run {
            state.removeObserver(observer)
            action(ReaderSettings.Action.Stop)
        }
        super.onDestroy()
    }

    private fun show() {
        // readers is null outside the Readers state. A selected tag that is no longer among the
        // readers gives null, and the list is shown instead.
        val readers = (current as? ReaderSettings.State.Readers)?.info?.readers
        val reader = readers?.firstOrNull { it.tag == selected }
        list.visibility = if (readers != null) View.VISIBLE else View.GONE
        // The pair button appears only on the list, not on the details or during pairing.
        requireViewById<View>(R.id.torlatro_card_readers_pair).visibility = if (readers != null && reader == null) View.VISIBLE else View.GONE
        // Choices and message are cleared on every call, since show rebuilds the screen from
        // scratch.
        choices.removeAllViews()
        message.text = null
        when (val state = current) {
            is ReaderSettings.State.Readers -> if (reader != null) {
                list.adapter = readerInfo
                // Details show the reader's name, with its connected flag, followed by its serial.
                readerInfo.update(listOf(
                    ReaderInfoAdapter.ItemType.InfoPresentation(R.drawable.pairing_reader_placeholder, reader.info.name, true, reader, reader is CardReaderState.Connected),
                    ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_serial, reader.info.serial),
                ))
            } else {
                list.adapter = pairedReaders
                pairedReaders.update(state.info.readers.map { it.toReaderInfo() })
                // An empty list gets a message instead.
                if (state.info.readers.isEmpty()) message.setText(R.string.torlatro_no_paired_readers)
            }
            is ReaderSettings.State.PickingModel -> {
                message.setText(R.string.pairing_pick_model)
                // Each model becomes a button that sends PickModel.
                state.models.forEach { choice(it.readerModel.toString()) { settings?.action(ReaderSettings.Action.PickModel(it.readerModel)) } }
            }
            is ReaderSettings.State.PickingDevice -> {
                message.setText(R.string.pairing_pick_device)
                // Each device becomes a button that sends PickDevice with its address.
                state.devices.forEach { choice(it.name) { settings?.action(ReaderSettings.Action.PickDevice(it.address)) } }
            }
            is ReaderSettings.State.Bonding -> message.setText(R.string.pairing_reader)
            is ReaderSettings.State.Bonded, is ReaderSettings.State.Failed -> {
                message.setText(if (state is ReaderSettings.State.Bonded) R.string.reader_paired else R.string.pairing_failed)
                // OK goes through back, which sends Start again.
                choice(getString(android.R.string.ok), ::back)
            }
            ReaderSettings.State.Idle -> Unit
        }
    }

    private fun choice(text: String, pick: () -> Unit) {
        choices.addView(Button(this).apply {
            this.text = text
            setOnClickListener { pick() }
        })
    }

    /**
     * Connected readers get a green status colour and the others grey; the status text depends on
     * which of the three reader states it is.
     */
    private fun CardReaderState.toReaderInfo() = PairedReadersAdapter.ReaderInfo(
        tag, info.name, R.drawable.pairing_reader_placeholder, R.string.pairing_card_reader,
        if (this is CardReaderState.Connected) Color.rgb(46, 125, 50) else Color.GRAY,
        when (this) {
            is CardReaderState.Connected -> R.string.pairing_reader_connected
            is CardReaderState.Sleeping -> R.string.pairing_reader_asleep
            is CardReaderState.Disconnected -> R.string.pairing_reader_not_connected
        },
        null, null, null, null,
    )

    /** From a reader's details or a pairing back to the paired readers; from them out of the screen. */
    private fun back() {
        // Copied to a local so that the smart cast in the when holds for a mutable property.
        val settings = settings
        when {
            selected != null -> {
                selected = null
                show()
            }
            // Outside the Readers state, such as while picking, bonding or once done, Start is
            // sent again instead of closing; without settings the screen closes.
            settings != null && current !is ReaderSettings.State.Readers -> settings.action(ReaderSettings.Action.Start)
            else -> finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back behaves like the cancel button.
        back()
    }

    companion object {
        /**
         * JvmStatic lets Java callers build the intent without going through Companion.
         */
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CardReadersActivity::class.java)
    }
}
