package com.valrefen.poi.ui.sdk

/** Formats an amount for display in the entry screens, e.g. with the payment's decimal format. */
class DecimalFormatter(private val formatter: (Double) -> String) {
  fun format(value: Double): String = formatter(value)
}
