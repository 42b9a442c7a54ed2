/*
 * Declares the transaction manager contract: active transactions as a StateFlow, a state that is
 * either Empty or holds active and finished lists, and two actions, scheduling a transaction or
 * marking one finished. create builds shared collaborators once, namely one payment configuration
 * manager, one analytics reporter, one calendar factory and the shared events loop. It wires them
 * into a factory for TransactionImpl and a fixed list of reader state managers, then hands both to
 * TransactionsManagerImpl. The FEATURE_ constants are single-bit Long values that can be OR-ed
 * into the features mask of ScheduleTransaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionFinishedReporter
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.flow.StateFlow
import lib.android.paypal.com.magnessdk.MagnesSDK
import java.io.File
import java.util.UUID

internal interface TransactionsManager {
    val activeTransactions: StateFlow<List<Transaction>>

    val stateManagers: List<ReaderStateManager>

    val paymentSettings: PaymentConfigurationManager

    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class Action {

        // features defaults to 0, so no FEATURE_ bit is set unless the caller passes one.
        class ScheduleTransaction(
            val amount: Long,
            val reference: TransactionReference,
            val tippingConfiguration: InternalTippingConfiguration,
            val features: Long = 0,
        ) : Action() {
            /**
             * toString returns only the action name, so logging an action never prints its amount
             * or reference.
             */
            override fun toString(): String = "ScheduleTransaction"
        }

        class TransactionFinished(val id: UUID) : Action() {
            override fun toString(): String = "TransactionFinished"
        }
    }

    sealed class State {
        class HasTransaction(val active: List<Transaction>, val finished: List<Transaction>) : State() {
            override fun toString(): String = "HasTransaction"
        }

        object Empty : State() {
            override fun toString(): String = "Empty"
        }
    }

    companion object {
        /**
         * This is the single events loop obtained by delegation from transactionsEventsLoop. It is
         * handed to the analytics reporter, to every reader state manager in create and to
         * TransactionsManagerImpl.
         */
        internal val eventsLoop: EventsLoop by transactionsEventsLoop

        fun create(
            context: Context,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            merchantConfig: MerchantConfig,
            analytics: Analytics,
            translations: Translations,
            readersProviderHolder: AvailableReadersProvider,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            transactionAccessibilityFactory: TransactionAccessibilityFactory,
        ): TransactionsManager {

            val messageValidator = PaymentMethodValidatorImpl(translations)

            // This one validator instance is shared by every TransactionImpl built by the factory
            // and by GratuityManagerImpl, so both apply the same gratuity rules.
            val cardGratuityValidator = CardGratuityValidator.create()

            val tippingSettingsStorage = TippingSettingsStorage.create(context)

            val paymentConfigurationAnalyticsReporter = PaymentConfigurationAnalyticsReporter(analytics)

            // The storage file is payment.config in the app's internal files directory. The same
            // manager instance reaches every transaction and the manager itself, so all of them
            // see one configuration.
            val paymentSettingsManager = PaymentConfigurationManager.create(
                appInfo = appInfo,
                platform = Platform,
                fileStorage = File(context.filesDir, "payment.config"),
                networkModule = networkModule,
                userConfigState = merchantConfig.userConfigState,
                tippingSettingsStorage = tippingSettingsStorage,
                analyticsReporterVendorsFactory = paymentConfigurationAnalyticsReporter,
                paymentConfigurationDebugger = PaymentConfigurationDebugger.paymentConfigurationDebugger
            )

            // This reporter is shared by all transactions, the authorizer, the validator and the
            // Datecs finished reporter, and it posts its work on the shared events loop.
            val transactionAnalyticsReporter =
                TransactionAnalyticsReporter(analytics, merchantConfig.userConfigState, eventsLoop)

            // Only the authorizer receives the fast contactless manager.
            val fastContactlessManager = FastContactlessManager.create()

            // Builds transactions for scheduled payments
            val factory = object : TransactionFactory {
                // Only the id, amount, reference, tipping configuration and features vary per
                // call. Every other argument is a collaborator captured from create, and
                // readerConnectionAvailabilityChecker may be null here.
                override fun create(
                    id: UUID,
                    amount: Long,
                    reference: TransactionReference,
                    tippingConfiguration: InternalTippingConfiguration,
                    features: Long,
                ): Transaction = TransactionImpl(
                    id,
                    amount,
                    reference,
                    tippingConfiguration,
                    features,
                    paymentSettingsManager,
                    readersProviderHolder,
                    transactionAnalyticsReporter,
                    readerConnectionAvailabilityChecker,
                    messageValidator,
                    cardGratuityValidator,
                    translations,
                )
            }

            // Unlike the reader state managers, the calendar factory runs on
            // EventsLoop.background. It is shared by the authorizer, the validator and the Datecs
            // initializer.
            val calendarFactory = CalendarFactory(
                userConfigState = merchantConfig.userConfigState,
                eventsLoop = EventsLoop.background,
            )

            // The list is built once per create call and passed unchanged to
            // TransactionsManagerImpl. It is the value exposed as stateManagers.
            val readerStateManagers = listOf<ReaderStateManager>(
                ReaderTransactionAuthorizer(
                    networkModule = networkModule,
                    appInfo = appInfo,
                    platform = Platform,
                    locationInfo = locationInfo,
                    translations = translations,
                    eventsLoop = eventsLoop,
                    userConfigState = merchantConfig.userConfigState,
                    transactionAnalyticsReporter = transactionAnalyticsReporter,
                    fastContactlessManager = fastContactlessManager,
                    calendarFactory = calendarFactory
                ),
                ReaderTransactionValidator(
                    networkModule = networkModule,
                    appInfo = appInfo,
                    platform = Platform,
                    locationInfo = locationInfo,
                    userConfigState = merchantConfig.userConfigState,
                    translations = translations,
                    eventsLoop = eventsLoop,
                    transactionAnalyticsReporter = transactionAnalyticsReporter,
                    calendarFactory = calendarFactory
                ),
                ReaderTransactionSignatureCollector(
                    networkModule = networkModule,
                    appInfo = appInfo,
                    platform = Platform,
                    locationInfo = locationInfo,
                    translations = translations,
                    eventsLoop = eventsLoop
                ),
                ReaderTransactionPinEntranceAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionOnlinePinEntranceAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionSCAAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionHerdAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionTracesManager(eventsLoop),
                RemoveCardMessageManager(translations, eventsLoop),
                TransactionApprovedMessageManager(translations, eventsLoop),
                ThankYouMessageManager(translations, eventsLoop),
                PaymentCanceledMessageManager(translations, eventsLoop),
                GratuityManagerImpl(cardGratuityValidator, translations, eventsLoop),
                InstallmentManagerImpl(translations, eventsLoop),
                TransactionPaymentMessagesManager(eventsLoop),
                DatecsDescriptorsFetcher(translations, eventsLoop),
                DatecsTransactionsInitializer(
                    networkModule,
                    calendarFactory,
                    translations,
                    eventsLoop,
                    merchantConfig.userConfigState,
                ),
                DatecsTransactionFinishedReporter(
                    appInfo = appInfo,
                    platform = Platform,
                    locationInfo = locationInfo,
                    eventsLoop = eventsLoop,
                    transactionAnalyticsReporter = transactionAnalyticsReporter
                ),
                ReaderTransactionMonitor(eventsLoop)
            )

            // The last argument is a lambda, so MagnesSDK work happens only when
            // TransactionsManagerImpl invokes it. Each invocation runs collectAndSubmit with the
            // given context and returns its client metadata id.
            return TransactionsManagerImpl(
                readerStateManagers,
                paymentSettingsManager,
                eventsLoop,
                factory,
                transactionAccessibilityFactory,
                { MagnesSDK.getInstance().collectAndSubmit(context).paypalClientMetaDataId }
            )
        }

        /**
         * Tipping, instalments and login use bits 0, 2 and 3 (values 1, 4, 8), so combining all
         * three gives 13.
         */
        const val FEATURE_TIPPING = 1L
        const val FEATURE_INSTALMENTS = 4L
        const val FEATURE_LOGIN = 8L
        /**
         * 0x100000000 is bit 32 (4294967296), which lies above the Int range, so the features mask
         * has to stay a Long, because narrowing it to Int would drop this flag.
         */
        const val FEATURE_REPEAT_PAYMENTS = 0x100000000L
    }
}
