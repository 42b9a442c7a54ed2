/*
 * Declares the contract for a state machine that manages payment configuration for one user.
 * Callers send Action values to action and watch the resulting State through state. The states
 * cover being offline, waiting for network, loading, waiting for a retry, and holding a
 * configuration. The actions cover network changes, user updates and logout, request results, and
 * tipping settings edits. create builds the implementation and gives it a cache file, the network
 * module, the user config state, tipping storage, a fresh response parser, an analytics reporter
 * and a debugger.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.File

internal interface PaymentConfigurationManager {

    /**
     * This property uses the commons State wrapper; its value type is the nested State class
     * below, which has the same simple name.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    /**
     * The toString overrides print only the user's UUID and userInfoHash instead of the whole
     * UserConfig, so logged transitions show just those two values.
     */
    sealed class State {
        object Offline : State() { override fun toString() = "Offline" }
        class WaitingForNetwork(internal val user: UserConfig) : State() { override fun toString() = "WaitingForNetwork(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }
        object NoConfiguration : State() { override fun toString() = "NoConfiguration" }
        class Loading(val user: UserConfig) : State() { override fun toString() = "Loading(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }
        class WaitingForRetry(val user: UserConfig) : State() { override fun toString() = "WaitingForRetry(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }
        // readerModel defaults to null and isUpdatedByApi to false, so callers that omit them get
        // a configuration with no reader attached.
        class HasConfiguration(
            val user: UserConfig,
            val configuration: PaymentConfiguration,
            internal val isOffline: Boolean,
            val readerModel: ReaderModel? = null,
            val isUpdatedByApi: Boolean = false,
        ) : State() { override fun toString() = "HasConfiguration(user = (${user.userInfo.userUUID}, ${user.userInfoHash}), offline = $isOffline)" }
    }

    sealed class Action {
        object IsOnline : Action() { override fun toString() = "IsOnline" }
        object IsOffline : Action() { override fun toString() = "IsOffline" }
        /**
         * Unlike the other user-carrying actions, Retry's toString leaves out the user
         * identifiers.
         */
        class Retry(val user: UserConfig) : Action() { override fun toString() = "Retry" }
        class UserUpdate(val user: UserConfig) : Action() { override fun toString() = "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }
        object UserLogout : Action() { override fun toString() = "UserLogout" }
        class RequestFailed(val user: UserConfig) : Action() { override fun toString() = "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }
        class ConfigData(val user: UserConfig, val data: PaymentConfiguration) : Action() { override fun toString() = "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))" }

        /**
         * The tipping actions are data classes or objects, so their printed form comes from the
         * generated toString and includes the reader model and the values.
         */
        data class EnableTipping(val readerModel: ReaderModel) : Action()
        object EnableRefundTipping : Action()

        data class DisableTipping(val readerModel: ReaderModel) : Action()
        object DisableRefundTipping : Action()

        data class SelectSettingsTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType) : Action()
        /**
         * The API variant accepts a null style, while SelectSettingsTippingStyle always requires
         * one.
         */
        data class SelectApiTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType?) : Action()
        data class UpdateTippingPresets(val readerModel: ReaderModel, val percentages: List<Int>) : Action()
    }

    companion object {
        /**
         * The fileStorage argument becomes the implementation's cacheFile, and each call creates
         * its own PaymentConfigurationResponseParser.
         */
        @Suppress("LongParameterList")
        internal fun create(
            appInfo: AppInfo,
            platform: Platform,
            fileStorage: File,
            networkModule: NetworkModule,
            userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
            tippingSettingsStorage: TippingSettingsStorage,
            analyticsReporterVendorsFactory: PaymentConfigurationAnalyticsReporter,
            paymentConfigurationDebugger: PaymentConfigurationDebugger
        ): PaymentConfigurationManager = PaymentConfigurationManagerImpl(
            appInfo = appInfo,
            platform = platform,
            cacheFile = fileStorage,
            networkModule = networkModule,
            user = userConfigState,
            storage = tippingSettingsStorage,
            parser = PaymentConfigurationResponseParser.create(),
            paymentConfigurationAnalyticsReporter = analyticsReporterVendorsFactory,
            debugger = paymentConfigurationDebugger
        )
    }
}
