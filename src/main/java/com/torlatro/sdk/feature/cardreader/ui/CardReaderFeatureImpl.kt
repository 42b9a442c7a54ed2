/*
 * Runs a small state machine that decides when the card reader stack (Bluetooth, readers manager,
 * location updates and the update-notification observer) is running. start and stop post actions
 * onto eventsLoop, and update-notification changes arrive through onNext as KeepActive or Release
 * actions. Each action goes through reduce to produce the next State. mutate compares the old and
 * new state and starts or stops the stack only on a move into or out of a WorkingState. While
 * notifications are active this lets a stop be held back until they are released.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.meta.AppInfo

internal class CardReaderFeatureImpl(
    override val translations: Translations,
    override val bluetooth: Bluetooth,
    override val transactionsManager: TransactionsManager,
    override val barcodeScannerManager: BarcodeScannerManager,
    override val pairingManager: PairingManager,
    override val refundsManager: RefundsManager,
    override val analyticsReporter: InternalAnalyticsReporter,
    override val userConfigRepository: UserConfigRepository,
    private val readersManager: ReadersManager,
    private val notificationManager: UpdateNotificationManager,
    private val locationInfoController: LocationInfoController,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo
) : CardReaderFeature,
    StateObserver<UpdateNotificationManager.State>,
    InternalDependencyHolder {

    /**
     * The state starts Inactive, and mutate is handed the old and new state so that side effects
     * follow state changes.
     */
    private val state: MutableState<State> = MutableState.create(State.Inactive, ::mutate)

    override val readersManagerState: com.torlatro.sdk.commons.state.State<ReadersManager.State> = readersManager.state

    override val paymentsAccessibilityManager: PaymentsAccessibilityManager = readersManager.paymentAccessibilityManager

    override val versionName: String = appInfo.sdkVersion

    override val versionCode: Int = appInfo.sdkVersionCode

    /**
     * Every state change funnels through here, so reduce stays a pure function of the current
     * state and the action.
     */
    private fun action(action: Action) = state.update { reduce(it, action) }

    /**
     * Moves between Active and KeepActive are both WorkingState, so nothing is restarted; for
     * example, Active plus KeepActive gives KeepActive(false), and neither branch runs.
     */
    private fun mutate(old: State, new: State) {
        if (old !is WorkingState && new is WorkingState) {
            bluetooth.start()
            readersManager.action(ReadersManager.Action.Start)
            // The observer is registered only while working and is removed on leaving, so onNext
            // only turns a notification change into an action while the stack runs.
            notificationManager.state.addObserver(this, eventsLoop)
            locationInfoController.start()
        }

        if (old is WorkingState && new !is WorkingState) {
            bluetooth.stop()
            readersManager.action(ReadersManager.Action.Stop)
            notificationManager.state.removeObserver(this)
            locationInfoController.stop()
        }
    }

    /**
     * Dispatches on the sealed State, so the when is exhaustive and a new state subclass must get
     * its own reduce.
     */
    internal fun reduce(current: State, action: Action): State =
        when (current) {
            is State.Active -> current.reduce(action)
            is State.Inactive -> current.reduce(action)
            is State.KeepActive -> current.reduce(action)
        }

    /**
     * Posting to eventsLoop, the same loop given to the notification observer, keeps start, stop
     * and onNext actions on one loop.
     */
    fun start() = eventsLoop.post { action(Action.Start) }

    fun stop() = eventsLoop.post { action(Action.Stop) }

    override fun onNext(new: UpdateNotificationManager.State) {
        when (new) {
            is UpdateNotificationManager.State.Active -> action(Action.KeepActive)
            is UpdateNotificationManager.State.Inactive -> action(Action.Release)
        }
    }

    /**
     * Active ignores Release because nothing is being held; a notification turns it into
     * KeepActive with no pending stop.
     */
    private fun State.Active.reduce(action: Action): State = when (action) {
        Action.Start -> this
        Action.Stop -> State.Inactive
        Action.KeepActive -> State.KeepActive(false)
        Action.Release -> this
    }

    /**
     * Inactive ignores notification actions, so an update notification never starts the stack on
     * its own.
     */
    private fun State.Inactive.reduce(action: Action): State = when (action) {
        Action.Start -> State.Active
        Action.Stop -> this
        Action.KeepActive -> this
        Action.Release -> this
    }

    /**
     * Trace: KeepActive(false) plus Stop gives KeepActive(true); a later Release gives Inactive
     * and mutate stops everything; a Start in between clears the flag, so Release returns Active.
     */
    private fun State.KeepActive.reduce(action: Action): State = when (action) {
        Action.Start -> if (stopNext) State.KeepActive(false) else this
        Action.Stop -> if (stopNext) this else State.KeepActive(true)
        Action.KeepActive -> this
        Action.Release -> if (stopNext) State.Inactive else State.Active
    }

    companion object {
        const val ID = "CardReaderPayments"
    }

    sealed class State {
        object Active : State(), WorkingState
        object Inactive : State()

        /**
         * Stays working while update notifications are active; [stopNext] records a stop
         * requested meanwhile, applied on release
         */
        class KeepActive(val stopNext: Boolean) : State(), WorkingState
    }

    sealed class Action {
        object Start : Action()
        object Stop : Action()
        object KeepActive : Action()
        object Release : Action()
    }

    /**
     * mutate uses this marker to tell running states from stopped ones; Active and KeepActive
     * carry it.
     */
    interface WorkingState
}
