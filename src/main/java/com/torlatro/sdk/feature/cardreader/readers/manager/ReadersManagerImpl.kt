/*
 * Keeps the merchant's paired readers as one state that moves from Initial through NoUserProfile
 * and Loading to Empty or HasReaders. Each action is posted to the events loop, where Save and
 * Forget first write the storage and reduce then works out the next state. mutate compares the old
 * state with the new one and starts or stops what changed: the merchant subscription, the storage
 * load and each reader's observer. Reader observers are made inside reduce but started only in
 * mutate.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage

/**
 * Keeps the merchant's paired readers: once started it follows the signed-in merchant, loads the
 * readers paired for them, follows each (out of reach or connected), saves and forgets readers,
 * and hands the connected ones to the transactions. Every action is reduced on [eventsLoop].
 */
internal class ReadersManagerImpl(
    private val stateManagers: List<ReaderStateManager>,
    override val transactionsManager: TransactionsManager,
    private val availableReadersHolder: AvailableReadersHolder,
    override val paymentAccessibilityManager: PaymentsAccessibilityManager,
    private val storage: ReadersStorage,
    private val readersFactory: ReadersFactory,
    private val observersFactory: ReaderObserversFactory,
    private val pairingManagerFactory: PairingManagerFactory,
    private val userConfigState: State<UserConfig>,
    private val eventsLoop: EventsLoop,
    @Suppress("UNUSED_PARAMETER") v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
) : ReadersManager {

    private val logger = Log.get("ReadersManager")

    private val mutableState = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial, ReadersManagerImplStateReference(this))
    override val state: State<ReadersManager.State> = mutableState

    /**
     * Made on first use, with this manager passed so pairing can save readers back through action.
     */
    override val pairingManager: PairingManager by lazy { pairingManagerFactory.create(this) }

    /** A signed-out merchant (no configuration) leaves the readers as they are. */
    private val userObserver = StateObserver<UserConfig?> { user -> user?.let { action(Action.ProfileStateChanged(it)) } }

    /**
     * Actions run one at a time on the events loop, in the order posted. Storage is written even
     * when reduce then leaves the state unchanged, for example for a Save that arrives while
     * Loading.
     */
    override fun action(action: Action) = eventsLoop.post {
        when (action) {
            is Action.Save -> storage.replace(action.tag, action.info)
            is Action.Forget -> storage.disable(action.tag)
            else -> Unit
        }
        mutableState.update { reduce(it, action) }
    }

    /**
     * Any action that does not fit the current state returns current unchanged, so late or stale
     * actions are dropped.
     */
    internal fun reduce(current: ReadersManager.State, action: Action): ReadersManager.State = when (action) {
        Action.Start -> if (current is ReadersManager.State.Initial) ReadersManager.State.NoUserProfile else current
        // Stop returns to Initial from any state; mutate then stops every observer and
        // unsubscribes from the merchant.
        Action.Stop -> ReadersManager.State.Initial
        is Action.ProfileStateChanged -> when {
            // Profile changes are ignored until Start. From NoUserProfile the user is null, so any
            // merchant moves to Loading.
            current is ReadersManager.State.Initial -> current
            // The same merchant with new details keeps its readers.
            current.user?.userInfo?.userUUID == action.user.userInfo.userUUID -> current
            else -> ReadersManager.State.Loading(action.user)
        }
        is Action.RestoreReaders -> when {
            // Readers loaded for an earlier merchant, or after leaving Loading, are dropped.
            current !is ReadersManager.State.Loading || current.user != action.user -> current
            // No saved readers gives Empty; otherwise each reader starts Disconnected with a new
            // observer.
            action.readers.isEmpty() -> ReadersManager.State.Empty(action.user)
            else -> ReadersManager.State.HasReaders(
                action.user,
                action.readers.map { (tag, info) -> CardReaderState.Disconnected(tag, info) },
                action.readers.associate { (tag, info) -> tag to observe(tag, info) },
            )
        }
        is Action.Save -> when (current) {
            is ReadersManager.State.Empty -> ReadersManager.State.HasReaders(
                current.user, listOf(CardReaderState.Disconnected(action.tag, action.info)), mapOf(action.tag to observe(action.tag, action.info)),
            )
            is ReadersManager.State.HasReaders -> ReadersManager.State.HasReaders(
                current.user,
                current.readers.filter { it.tag != action.tag } + CardReaderState.Disconnected(action.tag, action.info),
                current.observers + (action.tag to observe(action.tag, action.info)),
            )
            else -> current
        }
        is Action.Forget -> when {
            // Forgetting a tag that has no observer changes nothing.
            current !is ReadersManager.State.HasReaders || current.observers[action.tag] == null -> current
            // The tag is known to be present, so a single reader must be the one forgotten.
            current.readers.size == 1 -> ReadersManager.State.Empty(current.user)
            else -> ReadersManager.State.HasReaders(current.user, current.readers.filter { it.tag != action.tag }, current.observers - action.tag)
        }
        is Action.ReaderStateChanged -> when {
            // Updates from an observer whose reader was forgotten are ignored; otherwise only the
            // entry with that tag is replaced, in its place.
            current !is ReadersManager.State.HasReaders || current.observers[action.state.tag] == null -> current
            else -> ReadersManager.State.HasReaders(
                current.user,
                current.readers.map { if (it.tag == action.state.tag) action.state else it },
                current.observers,
            )
        }
    }

    /**
     * Each observer reports through action, so its states are reduced on the events loop like any
     * other action.
     */
    private fun observe(tag: String, info: com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo) =
        observersFactory.create(tag, info, readersFactory, stateManagers) { action(Action.ReaderStateChanged(it)) }

    private val ReadersManager.State.user: UserConfig?
        get() = when (this) {
            is ReadersManager.State.Loading -> user
            is ReadersManager.State.Empty -> user
            is ReadersManager.State.HasReaders -> user
            is ReadersManager.State.Paused -> user
            ReadersManager.State.Initial, ReadersManager.State.NoUserProfile, ReadersManager.State.SelectedReader -> null
        }

    /**
     * Empty for every state but HasReaders, so mutate can compare observers across any two states.
     */
    private val ReadersManager.State.observers: Map<String, CardReaderStateObserver>
        get() = (this as? ReadersManager.State.HasReaders)?.observers.orEmpty()

    /** Starts and stops what the change needs: the merchant's updates, loading, each reader's observer. */
    internal fun mutate(old: ReadersManager.State, new: ReadersManager.State) {
        logger.d("$old -> $new")
        // Leaving Initial subscribes to the merchant and asks the payment settings whether they
        // are online.
        if (old is ReadersManager.State.Initial) {
            userConfigState.addObserver(userObserver as StateObserver<UserConfig>, eventsLoop)
            transactionsManager.paymentSettings.action(PaymentConfigurationManager.Action.IsOnline)
        }
        // Entering Initial unsubscribes, so a later Start subscribes again.
        if (new is ReadersManager.State.Initial) userConfigState.removeObserver(userObserver as StateObserver<UserConfig>)
        if (new is ReadersManager.State.Loading) {
            // The storage is read on a later turn of the loop. Its result comes back as
            // RestoreReaders for this user, and reduce applies it only while still Loading for
            // that user.
            eventsLoop.post { action(Action.RestoreReaders(storage.query(), new.user)) }
        }
        // Observers are compared by identity: one missing from the new state, or replaced under
        // the same tag, is stopped.
        old.observers.filter { new.observers[it.key] !== it.value }.values.forEach { it.stop() }
        // Saving tag A again turns {A: o1} into {A: o2}, so o1 is stopped and o2 started;
        // untouched observers keep running.
        new.observers.filter { old.observers[it.key] !== it.value }.values.forEach { it.start() }
        // Outside HasReaders, the available readers become empty.
        availableReadersHolder.update((new as? ReadersManager.State.HasReaders)?.readers.orEmpty())
    }
}
