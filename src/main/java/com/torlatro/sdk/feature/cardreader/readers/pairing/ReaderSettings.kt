/*
 * Drives the readers settings screen as a state machine run on the events loop: each Action is
 * posted there, checked against the current State, and turned into a move to a new State. Every
 * state past Idle, apart from Bonded and Failed, owns a helper built from a factory: an info
 * loader, a model picker, a scanner or a bonder. That helper is observed on the loop, and its
 * output is copied into the state. Each move first runs the stop action of the state being left,
 * so only the newest helper stays observed.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import java.util.UUID

/**
 * One visit to the card readers settings: the paired readers, forgetting one, and pairing a new
 * one (pick a model, pick a device found for it, bond). Each change of state is reported to
 * analytics under the visit's id.
 */
interface ReaderSettings {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State {
        object Idle : State()

        class Readers internal constructor(internal val info: ReadersInfoLoader.Info) : State()

        class PickingModel internal constructor(internal val models: List<AvailableModel>) : State()

        class PickingDevice internal constructor(val model: ReaderModel, internal val devices: List<Device>) : State()

        class Bonding internal constructor(val model: ReaderModel, internal val device: Device) : State()

        class Bonded(val model: ReaderModel, val tag: String, val info: CardReaderInfo) : State()

        class Failed(val model: ReaderModel) : State()

        // Gives only the class name, e.g. "PickingDevice", and never the model or the device list.
        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        /** Shows the paired readers; also leaves a pairing that is under way. */
        object Start : Action()

        object Stop : Action()

        class Forget(val tag: String) : Action()

        object PairNew : Action()

        class PickModel(val model: ReaderModel) : Action()

        class PickDevice(val address: String) : Action()
    }

    companion object {
        /**
         * The visit id goes only to the analytics reporter, which tags the state changes of this
         * instance.
         */
        internal fun create(
            id: UUID,
            readersManager: ReadersManager,
            analytics: Analytics,
            readersInfoLoaderFactory: () -> ReadersInfoLoader,
            readerModelPickerFactory: () -> ReaderModelPicker,
            readerScannerFactory: (ReaderModel) -> ReaderScanner,
            readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
            eventsLoop: EventsLoop,
        ): ReaderSettings = ReaderSettingsImpl(
            readersManager, ReaderConnectorAnalyticsReporter(id, analytics), readersInfoLoaderFactory,
            readerModelPickerFactory, readerScannerFactory, readerBonderFactory, eventsLoop,
        )
    }
}

private class ReaderSettingsImpl(
    private val readersManager: ReadersManager,
    private val reporter: ReaderConnectorAnalyticsReporter,
    private val readersInfoLoaderFactory: () -> ReadersInfoLoader,
    private val readerModelPickerFactory: () -> ReaderModelPicker,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
    private val readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
    private val eventsLoop: EventsLoop,
) : ReaderSettings {
    /**
     * Starts Idle; the lambda passes the old and new states to the reporter.
     */
    private val mutableState = MutableState.create<ReaderSettings.State>(ReaderSettings.State.Idle) { old, new -> reporter.report(old, new) }
    override val state: com.torlatro.sdk.commons.state.State<ReaderSettings.State> = mutableState

    /** What the current state runs on, stopped when the state is left. */
    private var running: (() -> Unit)? = null

    /**
     * The posted block reads and changes the state on the loop. Start, Stop and PairNew act from
     * any state and drop whatever was running, while PickModel and PickDevice are ignored unless
     * the screen is in the matching picking state.
     */
    override fun action(action: ReaderSettings.Action) = eventsLoop.post {
        val current = currentState()
        when (action) {
            ReaderSettings.Action.Start -> showReaders()
            ReaderSettings.Action.Stop -> move(ReaderSettings.State.Idle, null)
            is ReaderSettings.Action.Forget -> readersManager.action(ReadersManager.Action.Forget(action.tag))
            ReaderSettings.Action.PairNew -> pickModel()
            is ReaderSettings.Action.PickModel -> if (current is ReaderSettings.State.PickingModel) pickDevice(action.model)
            is ReaderSettings.Action.PickDevice -> if (current is ReaderSettings.State.PickingDevice) {
                // An address that is not among the listed devices is ignored; otherwise that
                // device is bonded with the model kept in the picking state.
                current.devices.firstOrNull { it.address == action.address }?.let { bond(current.model, it) }
            }
        }
        // Ends the block with Unit so its value does not depend on which branch ran.
        Unit
    }

    /**
     * Reads the current value by adding a throwaway observer and removing it at once; the result
     * is Idle unless addObserver calls the observer before it returns.
     */
    private fun currentState(): ReaderSettings.State {
        var state: ReaderSettings.State = ReaderSettings.State.Idle
        val observer = StateObserver<ReaderSettings.State> { state = it }
        mutableState.addObserver(observer)
        mutableState.removeObserver(observer)
        return state
    }

    /**
     * The old state's stop runs before the new stop is stored and the new state published, so the
     * old helper's observer is gone and its work stopped before the new state appears. Passing
     * null leaves nothing to stop later, as for Idle, Bonded and Failed.
     */
    private fun move(state: ReaderSettings.State, stop: (() -> Unit)?) {
        running?.invoke()
        running = stop
        mutableState.update { state }
    }

    private fun showReaders() {
        val loader = readersInfoLoaderFactory()
        // Refreshes only while still in Readers; an Info already queued on the loop after leaving
        // is dropped rather than turned back into Readers.
        val observer = StateObserver<ReadersInfoLoader.Info> { info -> mutableState.update { if (it is ReaderSettings.State.Readers) ReaderSettings.State.Readers(info) else it } }
        // Placeholder of no readers with Bluetooth available, the same value the loader starts
        // with.
        move(ReaderSettings.State.Readers(ReadersInfoLoader.Info(emptyList(), true))) {
            loader.state.removeObserver(observer)
            loader.stop()
        }
        loader.start()
        loader.state.addObserver(observer, eventsLoop)
    }

    private fun pickModel() {
        val picker = readerModelPickerFactory()
        val observer = StateObserver<List<AvailableModel>> { models -> mutableState.update { if (it is ReaderSettings.State.PickingModel) ReaderSettings.State.PickingModel(models) else it } }
        move(ReaderSettings.State.PickingModel(emptyList())) {
            picker.models.removeObserver(observer)
            picker.stop()
        }
        picker.start()
        picker.models.addObserver(observer, eventsLoop)
    }

    private fun pickDevice(model: ReaderModel) {
        val scanner = readerScannerFactory(model)
        // Keeps the picked model in each new PickingDevice so a later PickDevice can bond with it.
        val observer = StateObserver<List<Device>> { devices -> mutableState.update { if (it is ReaderSettings.State.PickingDevice) ReaderSettings.State.PickingDevice(model, devices) else it } }
        move(ReaderSettings.State.PickingDevice(model, emptyList())) {
            scanner.devices.removeObserver(observer)
            scanner.stop()
        }
        scanner.start()
        scanner.devices.addObserver(observer, eventsLoop)
    }

    private fun bond(model: ReaderModel, device: Device) {
        val bonder = readerBonderFactory(model, device)
        // Bonded and Failed end the flow through move with null, which first runs the bonding stop
        // set below: it removes this observer and calls cancel on the bonder. Other bonder states
        // leave Bonding as it is.
        val observer = StateObserver<ReaderBonder.State> { bonding ->
            when (bonding) {
                is ReaderBonder.State.Bonded -> move(ReaderSettings.State.Bonded(model, bonding.tag, bonding.info), null)
                ReaderBonder.State.Failed -> move(ReaderSettings.State.Failed(model), null)
                else -> Unit
            }
        }
        move(ReaderSettings.State.Bonding(model, device)) {
            bonder.state.removeObserver(observer)
            bonder.cancel()
        }
        // Unlike the other helpers, this observer is attached before start is called.
        bonder.state.addObserver(observer, eventsLoop)
        bonder.start()
    }
}
