/*
 * Turns card-reader screen events into analytics events and hands them to an Analytics sink. A
 * caller passes an InternalAnalyticsReporter.Event to report(event), which sends it to one handler
 * per event. Each handler fixes the domain, subdomain, page and action names and calls one of four
 * report overloads, chosen by the named arguments it passes. Every overload builds a new
 * JSONObject of metadata that starts with a fixed sdkVersionV2 string and adds only the optional
 * fields that are non-null, then dispatches it as a Gdp.Event. The class keeps no state between
 * calls beyond the analytics reference.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import org.json.JSONObject

/**
 * The only dependency is the injected analytics sink; every event built here ends in its dispatch
 * call.
 */
internal class InternalAnalyticsReporterImpl(
    val analytics: Analytics
) : InternalAnalyticsReporter {
    //<editor-fold desc="general card reader related">
    fun CardReaderState.toConnectionStateDescription(): String = when (this) {
        is CardReaderState.Disconnected -> "DISCONNECTED"
        is CardReaderState.Sleeping -> "SLEEPING"
        is CardReaderState.Connected -> "CONNECTED"
    }

    /**
     * Because this when is used as an expression it must cover every entry mode, so a new mode
     * will not compile until it gets a label here.
     */
    fun CardEntryMode.toEntryDescription(): String = when (this) {
        // Labels differ from the enum names: a chip read is sent as EMV and a tap read as
        // CONTACTLESS_EMV.
        CardEntryMode.Chip -> "EMV"
        CardEntryMode.Magstripe -> "MAGSTRIPE"
        CardEntryMode.Contactless -> "CONTACTLESS_EMV"
    }

    /**
     * Writes the selected reader's type, software version and serial into the receiver; readerType
     * comes from the model combined with the reader's capabilities, unlike the
     * identifierInDirectPair form used by the tipping handlers.
     */
    fun JSONObject.putCardReaderInfo(
        info: SelectedReaderInfo
    ) {
        put("readerType", info.model.identifier(info.capabilities))
        put("readerVersion", info.software.softwareVersionName)
        put("serialNumber", info.serial)
    }

    fun JSONObject.putPurchaseInfo(
        info: PurchaseInfo
    ) {
        put("paymentSessionId", info.id)
        // putOpt leaves out the reference key when the reference id is null, so consumers must
        // treat reference as optional.
        putOpt("reference", info.reference.id)
        put("amount", info.amount)
    }
    //</editor-fold>

    //<editor-fold desc="pairing screen">
    fun onClickedBuyReader() {
        // Pairing handlers leave domain at its CardReader default and fix only subdomain, page and
        // action per screen.
        report(
            subdomain = "Pairing",
            page = "Wizard",
            action = "ClickedBuyReader"
        )
    }

    fun onClickedBuyReaderInHelpView() {
        // The action is the same as in onClickedBuyReader; only the page value, HelpView instead
        // of Wizard, tells the two events apart.
        report(
            subdomain = "Pairing",
            page = "HelpView",
            action = "ClickedBuyReader"
        )
    }

    fun onClickedContactSupport() {
        report(
            subdomain = "Pairing",
            page = "HelpView",
            action = "ClickedContactSupport"
        )
    }

    /**
     * Although grouped with pairing, this event goes to the Payments domain; passing
     * transactionInfo selects the transaction overload, so meta carries the purchase fields and
     * reason PinCancelledInApp but no reader info.
     */
    fun onClickedCancelPaymentInPinEntrance(info: TransactionInfo) {
        report(
            domain = "Payments",
            subdomain = "Card",
            page = "Background",
            action = "CancelledByUser",
            reason = "PinCancelledInApp",
            transactionInfo = info,
        )
    }

    fun onViewedDirectPairPoweredOff(directPairData: DirectPairData) {
        // Passing directPairData adds directPairType and a readerType taken from
        // identifierInDirectPair to the meta.
        report(
            subdomain = "Pairing",
            page = "DirectPair",
            action = "ViewedDirectPairReaderPoweredOff",
            directPairData = directPairData
        )
    }

    fun onViewedReaderAlreadyConnected(directPairData: DirectPairData) {
        report(
            subdomain = "Pairing",
            page = "DirectPair",
            action = "ViewedReaderAlreadyConnected",
            directPairData = directPairData
        )
    }

    fun onClickedConnectNewReader(directPairData: DirectPairData) {
        report(
            subdomain = "Pairing",
            page = "DirectPair",
            action = "ClickedConnectNewReader",
            directPairData = directPairData
        )
    }

    fun onClickedKeepCurrentReader(directPairData: DirectPairData) {
        report(
            subdomain = "Pairing",
            page = "DirectPair",
            action = "ClickedKeepCurrentReader",
            directPairData = directPairData
        )
    }
    //</editor-fold>

    //<editor-fold desc="erase signature">
    fun onClickedEraseSignature(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo
    ) {
        // Uses the transaction overload with reader info, so meta gets the purchase fields plus
        // the reader's type, version and serial, but no entryMode or reason.
        report(
            domain = "Payments",
            subdomain = "Card",
            page = "Card",
            action = "ErasedSignature",
            transactionInfo = info,
            cardReaderInfo = readerInfo
        )
    }
    //</editor-fold>

    //<editor-fold desc="forget card reader">
    fun onViewedForgetPopup(state: CardReaderState) {
        // Passing a state fills readerType, serialNumber and connectionState from that reader.
        report(
            subdomain = "Settings",
            page = "ForgetPopup",
            action = "ViewedForgetPopup",
            state = state
        )
    }

    fun onClickedForgetReader(state: CardReaderState) {
        report(
            subdomain = "Settings",
            page = "ForgetPopup",
            action = "ClickedForgetReader",
            state = state
        )
    }
    //</editor-fold>

    //<editor-fold desc="card reader list">
    fun onViewedReaderList(states: List<CardReaderState>) {
        // Only the list size is reported, as readersCount; the individual states are not written,
        // and an empty list still sends readersCount 0.
        report(
            subdomain = "Settings",
            page = "ReaderList",
            readerCount = states.size,
            action = "ViewedReaderList"
        )
    }

    fun onViewedReaderDetails(state: CardReaderState) {
        report(
            subdomain = "Settings",
            page = "ReaderDetails",
            action = "ViewedReaderDetails",
            state = state
        )
    }
    //</editor-fold>

    //<editor-fold desc="manage payment types">
    fun onViewedTippingSettings(
        isTippingOn: Boolean,
        readerModel: ReaderModel
    ) {
        // Tipping handlers rely on the tipping overload's defaults, Settings, Tipping and
        // TippingSettings, so only action and the flags change per call.
        report(
            action = "Viewed",
            isTippingOn = isTippingOn,
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onClickedTippingSettingsReadMore(
        isTippingOn: Boolean,
        readerModel: ReaderModel
    ) {
        report(
            action = "ClickedReadMore",
            isTippingOn = isTippingOn,
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onActivateRefundTippingToggled(
        isRefundTippingOn: Boolean,
        readerModel: ReaderModel
    ) {
        // Sends isRefundTippingOn only; the isTippingOn key is left out of this event's meta.
        report(
            action = "RefundTippingActivated",
            isRefundTippingOn = isRefundTippingOn,
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onViewedPredefinedTipScreen(
        readerModel: ReaderModel
    ) {
        // Overrides only page, keeping domain Settings and subdomain Tipping from the defaults.
        report(
            page = "PredefinedTip",
            action = "Viewed",
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onViewedCustomTipScreen(readerModel: ReaderModel) {
        report(
            page = "CustomTip",
            action = "Viewed",
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onFailedEditTipValidation(
        optionNumber: Int,
        errorType: String,
        value: Int?,
        readerModel: ReaderModel
    ) {
        // Passing optionNumber and errorType selects the validation overload; a null value is left
        // out of the meta.
        report(
            page = "EditPredefinedTip",
            action = "FailedEditTipValidation",
            optionNumber = optionNumber,
            errorType = errorType,
            value = value,
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onClickedEditTipOptions(readerModel: ReaderModel) {
        report(
            page = "PredefinedTip",
            action = "ClickedEditTipOptions",
            readerType = readerModel.identifierInDirectPair()
        )
    }

    fun onClickedSelectedStyle(style: String, readerModel: ReaderModel) {
        // The style string goes out under the key style.
        report(
            action = "ClickedSelectedStyle",
            tippingStyle = style,
            readerType = readerModel.identifierInDirectPair()
        )
    }

    /**
     * Single entry point for callers: each Event subtype maps to one handler, with the event's
     * fields unpacked as arguments. A new Event needs a branch here and a handler with its own
     * report call.
     */
    override fun report(event: InternalAnalyticsReporter.Event) {
        when (event) {
            is InternalAnalyticsReporter.Event.ClickedBuyReader -> onClickedBuyReader()
            is InternalAnalyticsReporter.Event.ViewedReaderList -> onViewedReaderList(event.states)
            is InternalAnalyticsReporter.Event.ViewedReaderDetails -> onViewedReaderDetails(event.state)
            is InternalAnalyticsReporter.Event.ViewedForgetPopup -> onViewedForgetPopup(event.state)
            is InternalAnalyticsReporter.Event.ClickedForgetReader -> onClickedForgetReader(event.state)
            is InternalAnalyticsReporter.Event.ErasedSignature -> onClickedEraseSignature(
                event.info,
                event.readerInfo
            )
            // These two branches have no is check, so they match by equality, which fits event
            // objects that carry no fields.
            InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView -> onClickedBuyReaderInHelpView()
            InternalAnalyticsReporter.Event.ClickedContactSupport -> onClickedContactSupport()
            is InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance -> onClickedCancelPaymentInPinEntrance(
                event.info
            )

            is InternalAnalyticsReporter.Event.ViewedDirectPairPoweredOff -> onViewedDirectPairPoweredOff(
                event.directPairData
            )

            is InternalAnalyticsReporter.Event.ViewedReaderAlreadyConnected -> onViewedReaderAlreadyConnected(
                event.directPairData
            )

            is InternalAnalyticsReporter.Event.ClickedConnectNewReader -> onClickedConnectNewReader(
                event.directPairData
            )

            is InternalAnalyticsReporter.Event.ClickedKeepCurrentReader -> onClickedKeepCurrentReader(
                event.directPairData
            )

            is InternalAnalyticsReporter.Event.ViewedTippingSettings -> onViewedTippingSettings(
                event.isTippingOn,
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore -> onClickedTippingSettingsReadMore(
                event.isTippingOn,
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.ActivateRefundTippingToggled -> onActivateRefundTippingToggled(
                event.isRefundTippingOn, event.readerModel,
            )

            is InternalAnalyticsReporter.Event.ViewedCustomTipScreen -> onViewedCustomTipScreen(
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.ViewedPredefinedTipScreen -> onViewedPredefinedTipScreen(
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.FailedEditTipValidation -> onFailedEditTipValidation(
                event.optionNumber,
                event.errorType,
                event.value,
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.ClickedEditTipOptions -> onClickedEditTipOptions(
                event.readerModel
            )

            is InternalAnalyticsReporter.Event.ClickedSelectedStyle -> onClickedSelectedStyle(
                event.style, event.readerModel
            )
        }
    }

    /**
     * CardReader overload for reader settings, pairing and direct-pair screens; each optional
     * argument adds its own keys only when non-null.
     */
    fun report(
        domain: String = "CardReader",
        subdomain: String,
        page: String,
        action: String,
        state: CardReaderState? = null,
        readerCount: Int? = null,
        directPairData: DirectPairData? = null
    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.29.2")

            // If both state and directPairData are given, readerType is written twice and the
            // directPairData value, put later, replaces the one from state, because JSONObject.put
            // overwrites an existing key.
            state?.let {
                put("readerType", state.info.model.identifier(state.info.capabilities))
                put("serialNumber", state.info.serial)
                put("connectionState", state.toConnectionStateDescription())
            }

            readerCount?.let {
                // The key is readersCount, while the parameter is readerCount.
                put("readersCount", it)
            }

            directPairData?.let {
                put("directPairType", directPairData.type.name)
                put("readerType", directPairData.model.identifierInDirectPair())
            }
        }
        // Dispatch happens only after the meta is fully built; the event's other four fields come
        // straight from the arguments.
        this@InternalAnalyticsReporterImpl.analytics.dispatch(
            Gdp.Event(
                domain = domain,
                subdomain = subdomain,
                page = page,
                action = action,
                meta = json
            )
        )
    }

    /**
     * Tipping overload: its defaults place every event under Settings, Tipping and TippingSettings
     * unless page is given.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String = "TippingSettings",
        action: String,
        state: CardReaderState? = null,
        isTippingOn: Boolean? = null,
        tippingType: String? = null,
        tippingStyle: String? = null,
        readerType: String? = null,
        isRefundTippingOn: Boolean? = null
    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.29.2")

            // Same state block as the CardReader overload; a readerType argument is put later and
            // overwrites this readerType, so passing both a state and a readerType string keeps
            // the string.
            state?.let {
                put("readerType", state.info.model.identifier(state.info.capabilities))
                put("serialNumber", state.info.serial)
                put("connectionState", state.toConnectionStateDescription())
            }

            // The flags are written only when non-null, so false is sent as false while a missing
            // flag leaves the key out.
            isTippingOn?.let { put("isTippingOn", it) }
            isRefundTippingOn?.let { put("isRefundTippingOn", it) }

            tippingType?.let { put("type", it) }

            tippingStyle?.let { put("style", it) }

            // Tipping handlers pass readerModel.identifierInDirectPair() here, so their readerType
            // follows the direct-pair form, not the capabilities form.
            readerType?.let { put("readerType", it) }
        }
        analytics.dispatch(
            Gdp.Event(
                domain = domain,
                subdomain = subdomain,
                page = page,
                action = action,
                meta = json
            )
        )
    }

    /**
     * Transaction overload: transactionInfo is required, so every event from here carries
     * paymentSessionId and amount.
     */
    fun report(
        domain: String,
        subdomain: String,
        page: String,
        action: String,
        transactionInfo: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        entryMode: CardEntryMode? = null,
        reason: String? = null
    ) {
        val json = JSONObject().apply {
            put("sdkVersionV2", "2.29.2")

            // Purchase fields are written first, then reader info, entry mode and reason if
            // present; none of these share a key, so the order does not change the result.
            putPurchaseInfo(transactionInfo)

            cardReaderInfo?.let {
                putCardReaderInfo(cardReaderInfo)
            }

            entryMode?.let {
                put("entryMode", entryMode.toEntryDescription())
            }

            reason?.let {
                put("reason", it)
            }
        }
        analytics.dispatch(
            Gdp.Event(
                domain = domain,
                subdomain = subdomain,
                page = page,
                action = action,
                meta = json
            )
        )
    }

    /**
     * Validation overload: optionNumber and errorType are required and always written, while value
     * and readerType are added only when non-null.
     */
    fun report(
        domain: String = "Settings",
        subdomain: String = "Tipping",
        page: String,
        action: String,
        optionNumber: Int,
        errorType: String,
        value: Int?,
        readerType: String?
    ) {
        val json = JSONObject().apply {
            // Each overload writes sdkVersionV2 with the same literal, so a change to the version
            // string must be made in all four.
            put("sdkVersionV2", "2.29.2")

            put("optionNumber", optionNumber)
            put("errorType", errorType.toString())
            value?.let { put("value", it) }
            readerType?.let { put("readerType", it) }
        }
        analytics.dispatch(
            Gdp.Event(
                domain = domain,
                subdomain = subdomain,
                page = page,
                action = action,
                meta = json
            )
        )
    }
    //</editor-fold>
}
