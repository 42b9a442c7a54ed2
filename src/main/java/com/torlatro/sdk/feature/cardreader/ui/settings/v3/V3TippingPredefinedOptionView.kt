/*
 * Inflates a row that shows a tip option's position and value, and bind fills both in. The value
 * reads as a percentage in PERCENT edit mode and otherwise as an amount formatted in the given
 * currency under the device's default locale.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R

import java.util.Currency
import java.util.Locale

/**
 * JvmOverloads generates the one-, two- and three-argument constructors used by layout inflation
 * and by code.
 */
internal class V3TippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val index: TextView
    private val value: TextView

    init {
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)
        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)
    }

    fun bind(optionIndex: Int, optionValue: Int, editMode: V3TippingPredefinedOptionsViewModel.EditMode, currency: Currency) {
        this.index.text = context.getString(R.string.touch_settings_tipping_predefined_option_index, optionIndex)
        // A new formatter is built on every bind, so a change of currency or default locale shows
        // on the next call.
        this.value.text =
            if (editMode == V3TippingPredefinedOptionsViewModel.EditMode.PERCENT)
                context.getString(R.string.percentage, optionValue)
            else CurrencyFormatter.Builder().currency(currency).locale(Locale.getDefault()).build().format(optionValue).toString()
    }
}
