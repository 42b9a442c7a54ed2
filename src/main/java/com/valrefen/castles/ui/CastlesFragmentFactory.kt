/*
 * Builds the Castles payment screens: entry fragments, a DCC fragment and selector dialogs. Each
 * getter reads the current configuration from configManager at call time, so a changed config
 * reaches the next screen built. Text comes from two sources. Manual entry, predefined tip and
 * card selection take pinpadText from the config; the other screens call getChipTagPinpadText()
 * each time. The three selector dialogs need a host activity from getActivity and return null when
 * there is none. The cashback error dialog is the exception, since its caller passes the activity
 * in.
 */
package com.valrefen.castles.ui

import androidx.fragment.app.FragmentActivity

import com.valrefen.castles.CastlesConfig
import com.valrefen.castles.CastlesMessageReceivedListener
import com.valrefen.castles.comm.OrientationManager
import com.valrefen.castles.comm.transaction.AccountSelectorDialog
import com.valrefen.castles.comm.transaction.AidSelectorDialog
import com.valrefen.castles.comm.transaction.CardSelectorDialog
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.NumericalEntryFragment
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.dcc.DccSelectionStatus
import com.valrefen.poilib.tip.PromptForTipRequest

import java.math.BigDecimal

/**
 * Responsible for creating Castles-specific Fragment instances
 */
class CastlesFragmentFactory(private val getActivity: () -> FragmentActivity?,
                             private val orientationManager: OrientationManager,
                             private val configManager: CastlesConfigManager,
                             private val getChipTagPinpadText: () -> PinpadText,
                             private val showVirtualKeyboard: Boolean,
                             private val logger: Logger,
                             private val soundGenerator: SoundGenerator) {

    /**
     * Uses the config's pinpadText rather than the chip-tag text, plus the keyboard flag set on
     * the factory.
     */
    fun getManualEntryFragment(): ManualEntryFragment {
        val config = configManager.get()
        return ManualEntryFragment(config.pinpadText, config.pinpadStyle, config.decimalFormat, showVirtualKeyboard)
    }

    /**
     * The two callbacks are passed straight to CashbackFragment: launchCustomEntry for a custom
     * amount and onEntry for the chosen BigDecimal.
     */
    fun getCashbackFragment(paymentOptions: PaymentOptions, launchCustomEntry: () -> Unit, onEntry: (BigDecimal) -> Unit): CashbackFragment {
        val config = configManager.get()
        return CashbackFragment(paymentOptions, getChipTagPinpadText(), config.pinpadStyle, config.decimalFormat,
                logger, launchCustomEntry, onEntry)
    }

    /**
     * Builds the Castles subclass, which supplies its own physical key codes. The sound generator
     * and entry type are forwarded unchanged.
     */
    fun getNumericalEntryFragment(type: NumericalEntryFragment.Type, onEntry: (BigDecimal) -> Unit):
            CastlesNumericalEntryFragment {
        val config = configManager.get()
        return CastlesNumericalEntryFragment(getChipTagPinpadText(), config.pinpadStyle, config.decimalFormat,
                showVirtualKeyboard, type, logger, soundGenerator, onEntry)
    }

    /**
     * The caller supplies the activity, so unlike the selector dialogs this one never returns
     * null.
     */
    fun getCashbackErrorDialog(activity: FragmentActivity): CashbackErrorDialog {
        val config = configManager.get()
        return CashbackErrorDialog(activity, getChipTagPinpadText(), config.pinpadStyle, config.decimalFormat)
    }

    /**
     * Gets no decimal format, unlike the other amount screens. Takes its text from the config's
     * pinpadText.
     */
    fun getPredefinedTipEntryFragment(promptForTipRequest: PromptForTipRequest, launchCustomTipEntry: () -> Unit,
                                      onEntry: (BigDecimal) -> Unit): PredefinedTipEntryFragment {
        val config = configManager.get()
        return PredefinedTipEntryFragment(promptForTipRequest, config.pinpadText, config.pinpadStyle,
                logger, launchCustomTipEntry, onEntry)
    }

    /**
     * isInvalidPin is forwarded so the PIN screen can be built for a retry after a rejected PIN.
     */
    fun getPinpadFragment(isInvalidPin: Boolean): PinpadFragment {
        val config = configManager.get()
        return PinpadFragment(getChipTagPinpadText(), config.pinpadStyle, config.decimalFormat,
                showVirtualKeyboard, isInvalidPin)
    }

    /**
     * Reads no config. Only the chip-tag text, the display data and the selection callback are
     * passed.
     */
    fun getDccFragment(data: DccFragment.DccDisplayData, onEntry: (DccSelectionStatus) -> Unit): DccFragment {
        return DccFragment(data, getChipTagPinpadText(), onEntry)
    }

    /**
     * The config is read before the activity check, so it is fetched even when the result is null.
     * A null return means no activity is available to host the dialog.
     */
    fun getAidSelectorDialog(deviceMessageReceivedListener: CastlesMessageReceivedListener,
                             isCardInserted: () -> Boolean): AidSelectorDialog? {
        val config = configManager.get()
        val activity = getActivity() ?: return null
        return AidSelectorDialog(activity, getChipTagPinpadText(), config.pinpadStyle, deviceMessageReceivedListener, isCardInserted, orientationManager)
    }

    /**
     * Same null rule as the AID selector, with the same listener and card-inserted check passed
     * through.
     */
    fun getAccountSelectorDialog(deviceMessageReceivedListener: CastlesMessageReceivedListener,
                                 isCardInserted: () -> Boolean): AccountSelectorDialog? {
        val config = configManager.get()
        val activity = getActivity() ?: return null
        return AccountSelectorDialog(activity, getChipTagPinpadText(), config.pinpadStyle, deviceMessageReceivedListener, isCardInserted, orientationManager)
    }

    /**
     * Takes no listener or card check, and uses the config's pinpadText instead of the chip-tag
     * text.
     */
    fun getCardSelectorDialog(): CardSelectorDialog? {
        val config = configManager.get()
        val activity = getActivity() ?: return null
        return CardSelectorDialog(activity, config.pinpadText, config.pinpadStyle, orientationManager)
    }
}
