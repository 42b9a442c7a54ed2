package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * Проверяет при каждом состоянии [ReadersManager] имеется ли зарегистрированный в нём ридер
 * Если ридер уже зарегистрирован, то не выполняет никаких действий
 * Если ридер не зарегистрирован, регистрирует его используя переданную [info] информацию
 */
internal class ReadersManagerObserver(
    private val info: DatecsReaderTouchV1Info,
    private val readersManager: ReadersManager,
    private val factory: () -> Reader
) : StateObserver<ReadersManager.State> {
    /**
     * Runs on every manager state, so it registers a TouchV1 reader only when the manager is Empty
     * or has no reader of that model. Any other state does nothing, which keeps repeated states
     * from saving duplicates.
     */
    override fun onNext(state: ReadersManager.State) {
        when (state) {
            is ReadersManager.State.Empty -> Unit
            is ReadersManager.State.HasReaders -> {
                // Only the model is compared, so any registered TouchV1 reader counts, whatever
                // its tag.
                if (state.readers.any { it.info.model == ReaderModel.DatecsTouchV1 }) return
            }
            else -> return
        }
        // Serial number and software fields are empty and the colour is Unknown. The capabilities
        // are those of an integrated chip reader: no magstripe, no contactless. factory() runs once
        // per save, so each save gets a new Reader.
        CardReaderInfo(
            model = ReaderModel.DatecsTouchV1,
            name = info.name,
            color = ReaderColor.Unknown,
            serial = "",
            capabilities = ReaderCapabilities(hasMagstripe = false, hasContactless = false, hasGratuitySupport = false, isIntegratedReader = true, hasBarcodeScanner = false),
            software = ReaderSoftwareInfo(
                softwareVersionCode = 0,
                softwareVersionName = "",
                firmwareVersion = "",
                bluetoothVersion = ""
            )
        ).let { readersManager.action(ReadersManager.Action.Save(info.tag, it, factory())) }
    }
}
