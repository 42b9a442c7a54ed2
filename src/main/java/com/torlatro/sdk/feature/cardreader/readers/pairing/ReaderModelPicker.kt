/*
 * Offers the reader models a merchant may pair, each with its live list of found devices. start
 * reads the user config once and filters the supported models. It then publishes each model with
 * an empty device list and starts one scanner per model. Every scanner's updates replace only its
 * own model's entry. start and stop both run on the events loop and are the only code that touches
 * the scanners list, so they never run at the same time.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Created lazily on first use and then shared by all pickers.
 */
internal val Log.Companion.ReaderModelPicker: Log by lazy { Log.get("ReaderModelPicker") }

/**
 * The reader models a merchant can pair, each with the devices found for it: the models pairing
 * supports that the merchant's configuration allows (all of them when it names none), V3 only
 * while its flag is on.
 */
internal interface ReaderModelPicker {
    val models: State<List<AvailableModel>>

    fun start()

    fun stop()

    companion object {
        fun create(
            userConfig: State<UserConfig>,
            eventsLoop: EventsLoop,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            scannerFactory: (ReaderModel) -> ReaderScanner,
        ): ReaderModelPicker = ReaderModelPickerImpl(userConfig, eventsLoop, v3ReaderBetaFlagManager, scannerFactory)
    }
}

private class ReaderModelPickerImpl(
    private val userConfig: State<UserConfig>,
    private val eventsLoop: EventsLoop,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    private val scannerFactory: (ReaderModel) -> ReaderScanner,
) : ReaderModelPicker {
    /**
     * Holds one entry per allowed model, in the order of the supported models.
     */
    private val mutableModels = MutableState.create<List<AvailableModel>>(emptyList())
    override val models: State<List<AvailableModel>> = mutableModels
    /**
     * Pairs each scanner with its observer, so stop can detach the exact observer it added. A
     * non-empty list means scanning is running.
     */
    private val scanners = mutableListOf<Pair<ReaderScanner, StateObserver<List<Device>>>>()

    private fun allowed(user: UserConfig?): List<ReaderModel> {
        // A null list allows every supported model, but an empty list allows none. The V3 check
        // applies on top: with no list and the flag off, the result is DatecsV2 and DatecsV1.
        val supported = user?.transactionConfig?.supportedReaders
        return PAIRING_SUPPORTED_MODELS.filter { model ->
            (supported == null || supported.any { model.hasIdentifier(it) }) &&
                (model != ReaderModel.DatecsV3 || v3ReaderBetaFlagManager.isV3ReaderEnabled.value)
        }
    }

    override fun start() = eventsLoop.post {
        // Guards against a second start while scanners run. After stop clears the list, start can
        // run again.
        if (scanners.isNotEmpty()) return@post
        // The config is read by adding an observer and removing it at once. user stays null unless
        // addObserver calls the observer straight away, and then every supported model is allowed.
        var user: UserConfig? = null
        val userObserver = StateObserver<UserConfig> { user = it }
        userConfig.addObserver(userObserver)
        userConfig.removeObserver(userObserver)
        val models = allowed(user)
        Log.ReaderModelPicker.d("Models to pick from: $models")
        // Publishes every model before any scan, each with no devices yet.
        mutableModels.update { models.map { AvailableModel(it, emptyList()) } }
        // Each observer compares against its own scanner's model, so a scanner's devices land only
        // on that model's entry.
        models.map(scannerFactory).forEach { scanner ->
            val observer = StateObserver<List<Device>> { detected ->
                mutableModels.update { current ->
                    current.map { if (it.readerModel == scanner.model) AvailableModel(it.readerModel, detected) else it }
                }
            }
            scanners += scanner to observer
            // The observer is attached on the events loop before the scan starts, so the scanner's
            // first results are not missed.
            scanner.devices.addObserver(observer, eventsLoop)
            scanner.start()
        }
    }

    override fun stop() = eventsLoop.post {
        // Observers are detached before scanners stop, so results reported while stopping no
        // longer change models.
        scanners.forEach { (scanner, observer) ->
            scanner.devices.removeObserver(observer)
            scanner.stop()
        }
        // Models keep their last device lists after stop. Only the scanners are dropped.
        scanners.clear()
    }
}
