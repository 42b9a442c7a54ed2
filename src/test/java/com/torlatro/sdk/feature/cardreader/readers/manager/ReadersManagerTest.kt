/*
 * Drives ReadersManagerImpl's reduce directly, folding actions onto a state without dispatching
 * them, to pin which merchant's readers the state holds and how Save, Forget and reader state
 * changes edit the list. assertSame marks actions that must leave the state untouched, and
 * assertNotSame a part that must be rebuilt. The manager is created with no signed-in user, since
 * only the transitions are exercised.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.Action
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Locale

/** The readers manager's rules: which merchant's readers it holds, and how saving and forgetting change them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReadersManagerTest {

    /**
     * The hash can be varied on its own to show that a changed hash with the same id keeps the
     * readers.
     */
    private fun user(id: String, hash: String = "h") = UserConfig(UserInfo(id, null, Locale.UK, null, null), hash)

    /**
     * The null user state is cast to State<UserConfig>; the cast to ReadersManagerImpl is what
     * exposes reduce.
     */
    private val manager = RuntimeEnvironment.getApplication().let { app ->
        @Suppress("UNCHECKED_CAST")
        val users = MutableState.create<UserConfig?>(null) as State<UserConfig>
        ReadersManager.create(
            app,
            Bluetooth.create(app),
            NetworkModule("http://127.0.0.1:1/api", { null }),
            AppInfo.create(app, "device-1"),
            MerchantConfig(users),
            object : AuthStateProvider { override val authState = MutableLiveData<User.AuthState>(User.AuthState.Initial) },
            object : Analytics { override fun dispatch(event: Gdp.Event) = Unit },
            TranslationsImpl(app, users, Translations.keys, EventsLoop.main),
            object : LocationInfo { override val lastKnown = null },
        ) as ReadersManagerImpl
    }

    private fun info(serial: String) = CardReaderInfo(
        ReaderModel.DatecsV3, "Reader $serial", ReaderColor.Ocean, serial,
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"),
    )

    /**
     * Applies the actions left to right, each to the previous result; Initial with Start then
     * ProfileStateChanged(first) gives Loading for first.
     */
    private fun ReadersManager.State.reduce(vararg actions: Action) = actions.fold(this) { state, action -> manager.reduce(state, action) }

    @Test
    fun readersAreTheSignedInMerchantsAndALateLoadForAnotherIsIgnored() {
        val first = user("u-1")
        val loading = ReadersManager.State.Initial.reduce(Action.Start, Action.ProfileStateChanged(first))
        assertSame(first, (loading as ReadersManager.State.Loading).user)
        // Readers loaded for another merchant do not replace the ones being loaded.
        assertSame(loading, loading.reduce(Action.RestoreReaders(listOf("t-1" to info("S1")), user("u-2"))))

        // A RestoreReaders naming u-2 while loading for u-1 returned the very same Loading
        // instance; restoring for u-1 itself yields HasReaders.
        val loaded = loading.reduce(Action.RestoreReaders(listOf("t-1" to info("S1")), first)) as ReadersManager.State.HasReaders
        // Restored readers start as Disconnected.
        assertTrue(loaded.readers.single() is CardReaderState.Disconnected)
        // The same merchant with changed details keeps its readers; another merchant's are loaded.
        assertSame(loaded, loaded.reduce(Action.ProfileStateChanged(user("u-1", "h2"))))
        // Only the id decides: hash "h2" in the assertion before keeps the identical state, while
        // id u-2 sends it back to Loading.
        assertTrue(loaded.reduce(Action.ProfileStateChanged(user("u-2"))) is ReadersManager.State.Loading)
        // Before Start, the merchant is not followed.
        assertSame(ReadersManager.State.Initial, ReadersManager.State.Initial.reduce(Action.ProfileStateChanged(first)))
    }

    @Test
    fun savingAndForgettingChangeTheListAndTheLastForgottenLeavesItEmpty() {
        val first = user("u-1")
        // Restoring an empty list for the current user yields Empty rather than a HasReaders with
        // no readers.
        val empty = ReadersManager.State.Initial.reduce(Action.Start, Action.ProfileStateChanged(first), Action.RestoreReaders(emptyList(), first))
        assertTrue(empty is ReadersManager.State.Empty)

        // Saves are appended in order, so the list reads t-1, t-2.
        val two = empty.reduce(Action.Save("t-1", info("S1"), NoReader), Action.Save("t-2", info("S2"), NoReader)) as ReadersManager.State.HasReaders
        assertEquals(listOf("t-1", "t-2"), two.readers.map { it.tag })
        // Saving a reader again replaces it and its observer, which follows it with the new info.
        val again = two.reduce(Action.Save("t-1", info("S1b"), NoReader)) as ReadersManager.State.HasReaders
        // The re-saved t-1 moves behind t-2 carrying S1b; only its observer is replaced, and t-2's
        // stays the same object.
        assertEquals(listOf("S2", "S1b"), again.readers.map { it.info.serial })
        assertNotSame(two.observers["t-1"], again.observers["t-1"])
        assertSame(two.observers["t-2"], again.observers["t-2"])

        // A state for a reader the manager does not hold is dropped.
        assertSame(again, again.reduce(Action.ReaderStateChanged(CardReaderState.Disconnected("t-9", info("S9")))))
        // A state for t-9, which was never saved, returned again unchanged; forgetting t-1 leaves
        // only t-2.
        assertEquals(listOf("t-2"), (again.reduce(Action.Forget("t-1")) as ReadersManager.State.HasReaders).readers.map { it.tag })
        // Forgetting the last reader turns HasReaders into Empty.
        assertTrue(again.reduce(Action.Forget("t-1"), Action.Forget("t-2")) is ReadersManager.State.Empty)
    }

    /**
     * A Reader for Save to hold: its state is an anonymous ReaderState that never changes, and
     * command does nothing.
     */
    private object NoReader : com.torlatro.sdk.feature.cardreader.readers.core.Reader {
        override val state = MutableState.create<com.torlatro.sdk.feature.cardreader.readers.core.ReaderState>(object : com.torlatro.sdk.feature.cardreader.readers.core.ReaderState {})
        override fun command(command: com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand) = Unit
    }
}
