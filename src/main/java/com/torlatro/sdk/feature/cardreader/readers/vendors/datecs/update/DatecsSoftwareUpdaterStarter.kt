/*
 * Watches Datecs readers and the network, and sends the reader a Restart command from the software
 * updater when the reader fails. `register` creates one `ReaderStateObserver` per tag, but only
 * for the three listed Datecs models. Each observer subscribes to network state and reader state
 * on the events loop and keeps the latest of each in its own `MutableState`. On every change it
 * passes both values to `onStateChanged`. A failure while online restarts at once; a failure while
 * offline schedules the restart after a delay under a per-tag task name. `forget` detaches the
 * observer and drops any pending retry.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.concurrent.TimeUnit

class DatecsSoftwareUpdaterStarter(
	private val network: Network,
	private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Keyed by tag and guarded by `synchronized(this)` in both `register` and `forget`.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Only the map removal is inside the lock; unsubscribing happens after it is released.
        val observer = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        when (model) {
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> {
                synchronized(this) {
                    // The check and the insert share one lock, so two concurrent registrations of
                    // the same tag cannot both succeed; the second throws.
                    if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                    val observer = ReaderStateObserver(tag, reader, network, eventsLoop)
                    observers[tag] = observer
                    // The block yields the new observer, so `register()` subscribes it outside the
                    // lock.
                    observer
                }.register()
            }
            else -> {}
        }
    }

    class ReaderStateObserver(tag: String, private val reader: Reader, private val network: Network, private val eventsLoop: EventsLoop) {
        /**
         * The name includes the tag, so `schedule` and `cancel` only touch this reader's retry and
         * never another reader's.
         */
        private val restartTask = "RESTART_UPDATE_TASK_$tag"

        /**
         * Both states start as connected and not failed until the first notifications arrive.
         */
        internal val networkState = MutableState.create<NetworkState>(NetworkState.HasInternetConnection)
        internal val readerState = MutableState.create<ReaderFailedState>(ReaderFailedState.NotFailed)

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Every reader state other than `Failed` counts as `NotFailed`.
                val failedState = if (state is ReaderState.Failed) ReaderFailedState.Failed else ReaderFailedState.NotFailed
                readerState.update { failedState }
                // `update` is used only to read the current network value, which it returns
                // unchanged.
                networkState.update { current ->
                    onStateChanged(failedState, current)
                    current
                }
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            override fun onNext(state: Network.State) {
                val connectionState = if (state is Network.State.Connected) NetworkState.HasInternetConnection else NetworkState.HasNoInternetConnection
                networkState.update { connectionState }
                readerState.update { current ->
                    onStateChanged(current, connectionState)
                    current
                }
            }
        }

        internal fun onStateChanged(readerState: ReaderFailedState, networkState: NetworkState) {

            when (readerState) {

                is ReaderFailedState.Failed -> {
                    // Cancelling first keeps at most one pending retry per tag. For example, if
                    // the network comes back while the reader is still failed, the scheduled retry
                    // is dropped and Restart is sent at once.
                    eventsLoop.cancel(restartTask)

                    when (networkState) {
                        NetworkState.HasInternetConnection -> {
                            reader.command(DatecsSoftwareUpdater.Command.Restart)
                        }
                        NetworkState.HasNoInternetConnection -> {
                            // Without internet the restart is retried after a delay.
                            eventsLoop.schedule(restartTask, TIME_TO_RETRY_SOFTWARE_UPDATE_TASK, TimeUnit.SECONDS) {
                                reader.command(DatecsSoftwareUpdater.Command.Restart)
                            }
                        }
                    }
                }
                else -> {}
            }
        }

        fun register() {
            network.state.addObserver(networkObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            network.state.removeObserver(networkObserver)
            reader.state.removeObserver(readerStateObserver)
            // Without this, a retry scheduled before `forget` could still send Restart to the
            // detached reader.
            eventsLoop.cancel(restartTask)
        }

        sealed class ReaderFailedState {
            object NotFailed : ReaderFailedState()
            object Failed : ReaderFailedState()
        }

        sealed class NetworkState {
            object HasInternetConnection : NetworkState()
            object HasNoInternetConnection : NetworkState()
        }
    }

    companion object {
        /**
         * Measured in seconds, the unit passed to `schedule`. An offline failure therefore
         * restarts 15 s later unless another state change cancels the retry first.
         */
        private const val TIME_TO_RETRY_SOFTWARE_UPDATE_TASK: Long = 15
    }
}
