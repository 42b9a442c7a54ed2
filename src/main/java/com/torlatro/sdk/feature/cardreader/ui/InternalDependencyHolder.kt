/*
 * Exposes the card reader feature's internal services (translations, config, analytics, Bluetooth,
 * transactions, barcode scanning, pairing, refunds, reader state and accessibility) through one
 * interface, which CardReaderFeatureImpl implements. The companion keeps a single process-wide
 * delegate, and instance reads it, failing loudly if nothing has been set. Callers must set
 * delegate before reading instance.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter

internal interface InternalDependencyHolder {

    val translations: Translations

    val userConfigRepository: UserConfigRepository

    val analyticsReporter: InternalAnalyticsReporter

    val bluetooth: Bluetooth

    val transactionsManager: TransactionsManager

    val barcodeScannerManager: BarcodeScannerManager

    val pairingManager: PairingManager

    val refundsManager: RefundsManager

    /**
     * Read-only view of the readers manager state, so holders can observe it without driving the
     * manager.
     */
    val readersManagerState: State<ReadersManager.State>

    val paymentsAccessibilityManager: PaymentsAccessibilityManager

    companion object {
        /** The configured feature; null until the SDK is configured with it. */
        @Volatile
        internal var delegate: InternalDependencyHolder? = null

        val instance: InternalDependencyHolder
            get() = delegate ?: throw CardReaderFeatureNotInitializedException()
    }
}
