/*
 * Feeds ReadersManager states to ReadersManagerObserver and records the Save actions it sends
 * back, checking when the built-in reader from DatecsReaderTouchV1Info is added. The fake manager
 * answers only action. The observer must therefore react to the states it is given without reading
 * the manager's properties.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** The touch terminal's built-in reader is registered with the readers manager once, and only once it has loaded. */
class ReadersManagerObserverTest {

    /**
     * Holds each Save in the order received; any other action fails the cast in action.
     */
    private val saved = mutableListOf<ReadersManager.Action.Save>()
    private val manager = object : ReadersManager {
        // Reading any of these properties throws, so the test fails if the observer touches them.
        override val state get() = error("not read")
        override val pairingManager get() = error("not read")
        override val transactionsManager get() = error("not read")
        override val paymentAccessibilityManager get() = error("not read")
        override fun action(action: ReadersManager.Action) { saved += action as ReadersManager.Action.Save }
    }
    /**
     * The lambda hands the observer TouchReader whenever it asks for a Reader.
     */
    private val observer = ReadersManagerObserver(DatecsReaderTouchV1Info(true, "Touch", "touch-v1"), manager) { TouchReader }
    private val user = UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h")

    /**
     * A disconnected reader whose tag also serves as its name and serial.
     */
    private fun reader(tag: String, model: ReaderModel) = CardReaderState.Disconnected(
        tag, CardReaderInfo(model, tag, ReaderColor.Unknown, tag, ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1")),
    )

    @Test
    fun theBuiltInReaderIsSavedWhenTheManagerHasNoneOfItsModel() {
        observer.onNext(State.Loading(user))
        observer.onNext(State.Initial)
        // Neither Loading nor Initial leads to a save.
        assertTrue(saved.isEmpty())

        observer.onNext(State.Empty(user))
        observer.onNext(State.HasReaders(user, listOf(reader("t-1", ReaderModel.DatecsV3)), emptyMap()))
        // Both the empty state and a list holding only a DatecsV3 reader lead to a save under
        // touch-v1, the tag from the info.
        assertEquals(listOf("touch-v1", "touch-v1"), saved.map { it.tag })
        // The saved info uses the DatecsTouchV1 model and is marked as an integrated reader.
        assertTrue(saved.all { it.info.model == ReaderModel.DatecsTouchV1 && it.info.capabilities.isIntegratedReader })

        // Once a reader of its model is held, under any tag, nothing more is saved.
        observer.onNext(State.HasReaders(user, listOf(reader("other", ReaderModel.DatecsTouchV1)), emptyMap()))
        assertEquals(2, saved.size)
    }

    private object TouchReader : Reader {
        override val state = MutableState.create<ReaderState>(object : ReaderState {})
        override fun command(command: ReaderCommand) = Unit
    }
}
