package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import android.os.Build
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/** The Datecs touch terminal this app may run on, whose card reader is built in. */
internal class DatecsReaderTouchV1Info(
    val isDatecsReaderTouchHardware: Boolean,
    val name: String,
    val tag: String,
) {
    companion object {
        /** This device's: a Datecs-made terminal has the reader built in. */
        fun create() = DatecsReaderTouchV1Info(Build.MANUFACTURER.equals("Datecs", ignoreCase = true), Build.MODEL, "touch-v1")
    }
}

/**
 * The integrated reader of a Datecs touch terminal. On other hardware (phones, tablets, kiosks)
 * there is none: readers are paired, and payments get no device accessibility.
 */
internal class DatecsReaderTouchV1Manager(
    val info: DatecsReaderTouchV1Info,
    val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    val accessibilityManager: PaymentsAccessibilityManager,
) {
    private val logger = Log.get("DatecsReaderTouchV1Manager")

    /** Called once the readers and transactions managers exist. */
    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {
        if (info.isDatecsReaderTouchHardware) {
            logger.e("The integrated reader of ${info.name} has no transport in this build; readers are paired instead")
        }
    }

    companion object {
        fun create(
            @Suppress("UNUSED_PARAMETER") context: Context,
            @Suppress("UNUSED_PARAMETER") analytics: Analytics,
            @Suppress("UNUSED_PARAMETER") eventsLoop: EventsLoop,
        ) = DatecsReaderTouchV1Manager(
            DatecsReaderTouchV1Info.create(),
            TransactionAccessibilityFactory.None,
            PaymentsAccessibilityManager.None,
        )
    }
}
