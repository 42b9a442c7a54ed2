/*
 * Compound row for one predefined tipping option, inflated from a layout into this LinearLayout,
 * with two text views that bind fills. The index label comes from a formatted string resource. The
 * value shows as a percentage in PERCENT edit mode, or otherwise as money in the given currency
 * and the device's default locale.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency
import java.util.Locale

internal class TerminalTippingPredefinedOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defResId: Int = 0) : LinearLayout(context, attrs, defResId) {

    private val index: TextView
    private val value: TextView

    init {
        View.inflate(context, R.layout.layout_item_tipping_predefined_option, this)

        index = findViewById(R.id.item_predefined_option_index)
        value = findViewById(R.id.item_predefined_option_value)
    }

    fun bind(
        optionIndex: Int,
        optionValue: Int,
        editMode: TerminalTippingPredefinedOptionsViewModel.EditMode,
        currency: Currency
    ) {
        index.text = context.getString(R.string.touch_settings_tipping_predefined_option_index, optionIndex)
        // Every mode but PERCENT takes the currency branch, so optionValue 5 fills the percentage
        // string in PERCENT mode and is otherwise formatted by CurrencyFormatter.
        value.text =
            if (editMode == TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT) {
                context.getString(R.string.percentage, optionValue)
            } else {
                // A new formatter is built on each bind, so it picks up the default locale in
                // effect at that moment.
                CurrencyFormatter.Builder()
                    .currency(currency)
                    .locale(Locale.getDefault())
                    .build()
                    .format(optionValue)
                    .toString()
            }
    }
}
