package com.valrefen.poi.ui.sdk

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import java.math.BigDecimal
import java.math.RoundingMode

/** Base class for numerical entry fragments. */
abstract class NumericalEntryFragment(
  pinpadText: PinpadText,
  pinpadStyle: PinpadStyle,
  decimalFormat: DecimalFormatter,
  private val showVirtualKeyboard: Boolean,
  private val type: Type,
  private val soundGenerator: SoundGenerator,
  private val onEntry: (BigDecimal) -> Unit,
) : FullscreenEntryFragment(pinpadText, pinpadStyle, decimalFormat, showVirtualKeyboard) {
  /**
   * Raw typed digits in minor units with no decimal point, e.g. "1234" stands for 12.34.
   */
  private var currentText = StringBuilder()

  protected abstract val physicalKeyMap: PoiKeyboardListener.KeyCodes

  enum class Type {
    TIP, CASHBACK
  }

  protected abstract fun logError(logStr: String)

  /** Map of keyboard functions to be used by the virtual and physical keypads. */
  protected val buttonMap =
    mapOf(
      R.id.KBD0 to { currentText.append("0"); updateAmount() },
      R.id.KBD1 to { currentText.append("1"); updateAmount() },
      R.id.KBD2 to { currentText.append("2"); updateAmount() },
      R.id.KBD3 to { currentText.append("3"); updateAmount() },
      R.id.KBD4 to { currentText.append("4"); updateAmount() },
      R.id.KBD5 to { currentText.append("5"); updateAmount() },
      R.id.KBD6 to { currentText.append("6"); updateAmount() },
      R.id.KBD7 to { currentText.append("7"); updateAmount() },
      R.id.KBD8 to { currentText.append("8"); updateAmount() },
      R.id.KBD9 to { currentText.append("9"); updateAmount() },
      R.id.KBD_Backspace to { onBackspace() },
      R.id.KBD_Enter to { onEntry(amount) },
      R.id.KBD_Cancel to { onEntry(BigDecimal.ZERO) },
    )

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val message = when (type) {
      Type.TIP -> pinpadText.tip
      Type.CASHBACK -> pinpadText.enterCashback
    }
    updatePinpadText(message, pinpadText.submit, pinpadText.cancel)

    if (showVirtualKeyboard) {
      setupVirtualKeyboard(view)
    } else {
      // Physical keys are only wired when a dialog exists; without one this fragment takes no key
      // input.
      dialog?.let { setupPhysicalKeyboard(it) }
    }
  }

  override fun onDestroyView() {
    // Detached before super so the dialog stops routing key presses into buttonMap once the view
    // is gone.
    dialog?.setOnKeyListener(null)
    super.onDestroyView()
  }

  /** Function to reset the keypad input text. */
  fun resetEntry() {
    // Guards requireActivity(), which throws when the fragment is not attached.
    if (!isAdded) return
    // Callers may be off the main thread; the text and display are only touched on the UI thread.
    requireActivity().runOnUiThread {
      currentText.clear()
      updateAmount()
    }
  }


  /** Set up onClick listeners and ripples for the buttons. */
  private fun setupVirtualKeyboard(view: View) {
    buttonMap.forEach { (buttonId, buttonFunction) ->
      view.findViewById<View>(buttonId).withForegroundRipple().setOnClickListener { buttonFunction() }
    }
  }

  /** Update a view to include a ripple effect when pressed. */
  private fun View.addForegroundRipple() {
    val typedValue = TypedValue()
    val theme = context.theme
    theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
    foreground = ContextCompat.getDrawable(context, typedValue.resourceId)
  }

  /** Add a ripple effect to the view. */
  private fun View.withForegroundRipple(): View = this.also { addForegroundRipple() }

  /** Initialize a key listener to receive the onClick functions from the mapping. */
  private fun setupPhysicalKeyboard(dialog: Dialog) {
    dialog.setOnKeyListener(PoiKeyboardListener(buttonMap, physicalKeyMap, {}, {}))
  }


  private fun onBackspace() {
    try {
      currentText.deleteCharAt(currentText.length - 1)
    } catch (e: Exception) {
      // nothing to delete when the entry is empty
    }
    // Runs even when nothing was deleted, so the tap sound and display refresh still happen.
    updateAmount()
  }

  private val amount: BigDecimal
    get() {
      val amount: BigDecimal = try {
        // An empty entry throws NumberFormatException here, is logged, and yields 0.00.
        val amt = currentText.toString().toDouble() / 100.0
        // Built from the double's decimal string rather than its binary value, so 12.34 stays
        // 12.34.
        BigDecimal(amt.toString())
      } catch (e: NumberFormatException) {
        logError("Exception occurred when converting numerical entry: ${e.message}")
        BigDecimal.ZERO
      }
      // Always two decimals, e.g. "5" becomes 0.05.
      return amount.setScale(2, RoundingMode.HALF_UP)
    }

  /** Helper function to update displayed amount. */
  private fun updateAmount() {
    // Every refresh plays the tap sound, including a reset.
    soundGenerator.keyTap()
    showEnteredText(decimalFormat.format(amount.toDouble()))
  }
}
