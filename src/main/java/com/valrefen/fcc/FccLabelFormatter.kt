/*
 * Builds the label and value pairs for a device prompt, but only for objects that do not already
 * carry labels. format calls a subclass's generateLabels, which fills parallel TILABELn/TIVALUEn
 * slots from the object's amounts and from default labels looked up by number, then stores the
 * result on the object. Amounts are rounded to two decimals and then formatted.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLabelModifier
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.PoiLabel
import com.valrefen.poilib.PoiLabelCollection
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.tip.PromptForTipRequest
import java.math.BigDecimal

/**
 * Generates the prompt labels of a [PoiLabelModifier] from a transaction request when it has none yet.
 */
abstract class FccLabelFormatter<T : PoiLabelModifier> {

    /**
     * Index n pairs with index n of poiValues, and the four entries cap the rows a formatter can
     * fill.
     */
    protected val poiLabels = arrayOf("TILABEL1", "TILABEL2", "TILABEL3", "TILABEL4")
    protected val poiValues = arrayOf("TIVALUE1", "TIVALUE2", "TIVALUE3", "TIVALUE4")

    /**
     * Generating sets obj.labels, so a repeat call does nothing and labels supplied by the caller
     * are kept.
     */
    fun format(properties: PoiDeviceProperties, features: PoiDeviceFeatures, req: TransactionRequest, obj: T) {
        if (obj.labels == null)
            generateLabels(properties, features, req, obj)
    }

    abstract fun generateLabels(properties: PoiDeviceProperties, features: PoiDeviceFeatures, req: TransactionRequest, obj: T)

    /**
     * Any other transaction type yields -1, which is passed to getDefaultLabel unchanged.
     */
    protected fun getGiftCardPrompt(paymentOpts: PaymentOptions) =
        when (paymentOpts.giftCardTransactionType) {
            GiftCardTransactionType.ACTIVATE -> 400
            GiftCardTransactionType.DEACTIVATE -> 410
            GiftCardTransactionType.INQUIRY -> 420
            GiftCardTransactionType.CASHOUT -> 430
            else -> -1
        }
}

/**
 * Default labels for the payment start screen: an optional gift card label, base and tip amounts
 * when a tip is present, and the total when it is greater than zero.
 */
val DEFAULT_PAYMENT_START_FORMATTER: FccLabelFormatter<PaymentOptions> = object : FccLabelFormatter<PaymentOptions>() {
	override fun generateLabels(
		properties: PoiDeviceProperties,
		features: PoiDeviceFeatures,
		req: TransactionRequest,
		opts: PaymentOptions,
	) {
		val map = hashMapOf<String, String?>()
		// i is the next free slot. It is 1 when a gift card label fills TILABEL1, which gets no
		// TIVALUE1, and 0 otherwise.
		val i = properties.getDefaultLabel(getGiftCardPrompt(opts))?.let { default ->
			map[poiLabels[0]] = default
			1
		} ?: 0

		// With both a gift card label and a tip, the base goes in slot 1, the tip in slot 2 and j
		// = 3, so the total lands in the last slot.
		val j = opts.tipAmount?.let {
			map[poiLabels[i]] = properties.getDefaultLabel(200)
			// A null baseAmount stores a null value, but its label is still written.
			map[poiValues[i]] = opts.baseAmount?.toCurrencyString(opts.displayCurrency, opts.decimalFormat, features.supportsUTF8Encoding())

			map[poiLabels[i + 1]] = properties.getDefaultLabel(300)
			map[poiValues[i + 1]] = it.toCurrencyString(opts.displayCurrency, opts.decimalFormat, features.supportsUTF8Encoding())
			i + 2
		} ?: i

		opts.totalAmount?.let {
			// A total of zero or less leaves slot j empty.
			if (it > BigDecimal.ZERO) {
				map[poiLabels[j]] = properties.getDefaultLabel(100)
				map[poiValues[j]] = it.toCurrencyString(opts.displayCurrency, opts.decimalFormat, features.supportsUTF8Encoding())
			}
		}

		opts.labels = PoiLabelCollection.fromMap(map)
	}
}

/**
 * Default labels for the tip prompt: a label and the formatted base amount.
 */
val DEFAULT_TIP_REQUEST_FORMATTER: FccLabelFormatter<PromptForTipRequest> = object : FccLabelFormatter<PromptForTipRequest>() {
	override fun generateLabels(
		properties: PoiDeviceProperties,
		features: PoiDeviceFeatures,
		req: TransactionRequest,
		tipPrompt: PromptForTipRequest,
	) {
		val labels = arrayOfNulls<PoiLabel>(2)
		val names = PoiLabel.ALL_LABEL_NAMES
		labels[0] = PoiLabel(
			"TILABEL1",
			properties.getDefaultLabel(100),
		)
		labels[1] = PoiLabel(
			"TIVALUE1",
			tipPrompt.baseAmount?.toCurrencyString(tipPrompt.displayCurrency!!, supportsUTF8Encoding = features.supportsUTF8Encoding(), format = tipPrompt.decimalFormat!!),
		)

		tipPrompt.labels = PoiLabelCollection.fromValues(labels)
	}
}

/**
 * Used by toCurrencyString: 12.345 is rounded half up to 12.35, turned into a Double and then
 * formatted.
 */
private fun Double.formatCurrency(currency: PoiCurrency, format: PoiDecimalFormat, supportsUTF8Encoding: Boolean): String =
	currency.formatAmount(format.format(this), supportsUTF8Encoding)

// Rounds to two decimal places (half up) before formatting
private fun BigDecimal.toCurrencyString(currency: PoiCurrency, format: PoiDecimalFormat, supportsUTF8Encoding: Boolean): String =
	this.setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().formatCurrency(currency, format, supportsUTF8Encoding)
