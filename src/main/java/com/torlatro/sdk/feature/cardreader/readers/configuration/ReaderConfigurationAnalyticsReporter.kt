/*
 * Reports the background configuration of card readers to analytics. It registers one observer per
 * reader tag. Each observer follows its reader's state on the events loop. It folds the
 * configurator's Started and Failed states, and the reader's Configured state, into a small local
 * state machine. Each transition in that machine is handed to `mutate`, which dispatches Started,
 * Failed or Finished events. Failed and Finished events share the session id created at Started
 * and include a duration measured from it. Callers register a tag before forgetting it, and
 * registering the same tag twice throws.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformClock
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal class ReaderConfigurationAnalyticsReporter(
    private val configurator: ReaderConfigurator,
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
    private val clock: PlatformClock,
) : ReaderStateManager {
    /**
     * Maps each reader tag to its observer. Every access goes through `synchronized(this)`,
     * because register and forget may run on different threads.
     */
    private val observers = mutableMapOf<String, ReaderConfigurationStateObserver>()

    /**
     * Only the map removal is done under the lock; unsubscribing from the reader happens after the
     * lock is released. An unknown tag gives null, so forgetting it does nothing.
     */
    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }

        observer?.unregister()
    }

    /**
     * A duplicate tag throws `AssertionError` and keeps the existing observer. Otherwise the new
     * observer is stored under the lock and then subscribed to the reader on `eventsLoop` outside
     * it.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            observers[tag]?.let {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ReaderConfigurationStateObserver(
                configurator,
                reader,
                analytics,
                appInfo,
                clock,
            ).also {
                observers[tag] = it
            }
        }

        observer.register(eventsLoop)
    }

    /**
     * Tracks one reader's configuration session and turns its state changes into analytics events.
     */
    internal class ReaderConfigurationStateObserver(
        private val configurator: ReaderConfigurator,
        private val reader: Reader,
        private val analytics: Analytics,
        private val appInfo: AppInfo,
        private val clock: PlatformClock,
    ) {
        /**
         * Starts at `Initial`. `mutate` is passed to `MutableState` as its transition callback, so
         * every update runs through the event rules below.
         */
        private val state: MutableState<State> = MutableState.create(State.Initial, ::mutate)

        /**
         * Only `Configuring` and `Configured` reader states affect the session; any other reader
         * state keeps the current state unchanged.
         */
        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(value: ReaderState) {
                this@ReaderConfigurationStateObserver.state.update { current ->
                    when (value) {
                        is ReaderState.Configuring -> reduce(current, value)
                        is ReaderState.Configured -> reduce(current, value)
                        else -> current
                    }
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Both values are milliseconds since boot. For example, a start recorded at 5,000 with the
         * clock now at 7,500 gives a duration of 2,500.
         */
        private fun calculateDuration(startState: State.ReaderConfigurationStarted): Long {
            return TimeUnit.NANOSECONDS.toMillis(clock.timeSinceBootInNanos) - startState.elapsedRealTime
        }

        /**
         * Every event uses the same fixed category fields and differs only in action and payload.
         */
        private fun dispatch(action: String, payload: JSONObject) {
            analytics.dispatch(Gdp.Event("CardReader", "Configuration", "Background", action, payload))
        }

        // Reports analytics events for configuration state transitions
        internal fun mutate(old: State, new: State) {
            // Started is reported when the old state is Initial, Finished or Failed, so every
            // new session that follows a completed one also gets its Started event.
            if (old !is State.ReaderConfigurationStarted && new is State.ReaderConfigurationStarted) {
                dispatch("Started", JSONObject().apply {
                    put("configurationSessionId", new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    put("sdkVersionV2", new.sdkVersion)
                    // The connection type is added only when the reader maps to one.
                    reader.toAnalyticsConnectionType()?.let { put("readerConnectionType", it) }
                })
            }

            // Failed and Finished are reported only directly after Started. A repeat Failed, or a
            // Finished with no Started before it, sends no event. The duration comes from the old
            // Started state's boot time.
            if (old is State.ReaderConfigurationStarted && new is State.ReaderConfigurationFailed) {
                dispatch("Failed", JSONObject().apply {
                    put("configurationSessionId", new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    put("error", new.error.toString())
                    put("sdkVersionV2", new.sdkVersion)
                    reader.toAnalyticsConnectionType()?.let { put("readerConnectionType", it) }
                    // The chunk size is left out of the payload when the configurator has not set
                    // one.
                    new.chunkSize?.let { put("chunkSize", it) }
                    put("duration", calculateDuration(old))
                })
            }

            if (old is State.ReaderConfigurationStarted && new is State.ReaderConfigurationFinished) {
                dispatch("Finished", JSONObject().apply {
                    put("configurationSessionId", new.sessionId)
                    put("serialNumber", new.serial)
                    put("readerType", new.readerType)
                    put("sdkVersionV2", new.sdkVersion)
                    reader.toAnalyticsConnectionType()?.let { put("readerConnectionType", it) }
                    new.chunkSize?.let { put("chunkSize", it) }
                    put("duration", calculateDuration(old))
                })
            }
        }

        /**
         * Keeps the current session id, so Finished matches its Started event. If the current
         * state is still `Initial`, the id is Initial's, and `mutate` reports nothing because the
         * old state was not Started.
         */
        fun reduce(current: State, readerState: ReaderState.Configured): State =
            State.ReaderConfigurationFinished(
                sessionId = current.sessionId,
                serial = readerState.info.serial,
                readerType = readerState.info.model.identifier(readerState.info.capabilities),
                sdkVersion = appInfo.sdkVersion,
                chunkSize = configurator.chunkSize.value
            )

        /**
         * Started begins a new session with a random UUID and records the boot time in
         * milliseconds. Failed keeps the current id. Other configurator states, such as Batch or
         * NotConfigured, leave the state unchanged.
         */
        fun reduce(current: State, readerState: ReaderState.Configuring): State {
            return when (readerState) {
                is ReaderConfigurator.State.Started -> State.ReaderConfigurationStarted(
                    sessionId = UUID.randomUUID().toString(),
                    serial = readerState.info.serial,
                    readerType = readerState.info.model.identifier(readerState.info.capabilities),
                    sdkVersion = appInfo.sdkVersion,
                    elapsedRealTime = TimeUnit.NANOSECONDS.toMillis(clock.timeSinceBootInNanos)
                )
                is ReaderConfigurator.State.Failed -> State.ReaderConfigurationFailed(
                    sessionId = current.sessionId,
                    serial = readerState.info.serial,
                    readerType = readerState.info.model.identifier(readerState.info.capabilities),
                    error = readerState.error,
                    sdkVersion = appInfo.sdkVersion,
                    chunkSize = configurator.chunkSize.value
                )

                else -> current
            }
        }
    }

    /**
     * Each state carries a session id, so later states can copy it from the current one.
     */
    internal sealed interface State {
        val sessionId: String

        /**
         * `Initial` is a singleton object, so its id is generated once and shared by every
         * observer.
         */
        object Initial : State {
            override val sessionId = UUID.randomUUID().toString()
        }

        class ReaderConfigurationStarted(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val elapsedRealTime: Long,
        ) : State {
            /**
             * Omits the session id and start time.
             */
            override fun toString(): String = "ReaderConfigurationStarted(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFinished(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val sdkVersion: String,
            val chunkSize: Int?,
        ) : State {
            override fun toString(): String = "ReaderConfigurationFinished(serial: $serial, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class ReaderConfigurationFailed(
            override val sessionId: String,
            val serial: String,
            val readerType: String,
            val error: ReaderConfigurator.Error,
            val sdkVersion: String,
            val chunkSize: Int?,
        ) : State {
            override fun toString(): String = "ReaderConfigurationFailed(serial: $serial, readerType: $readerType, error: $error, sdkVersion: $sdkVersion)"
        }
    }
}
