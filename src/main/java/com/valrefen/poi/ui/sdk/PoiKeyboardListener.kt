package com.valrefen.poi.ui.sdk

import android.content.DialogInterface
import android.view.KeyEvent

/**
 * Routes a terminal's physical keys to the functions of the virtual keypad: digits to KBD0..KBD9,
 * the red X to Cancel, the yellow chevron to Backspace and the green circle to Enter. Asterisk and
 * pound go to their own functions.
 */
class PoiKeyboardListener(
  private val buttonMap: Map<Int, () -> Unit>,
  private val keyCodes: KeyCodes,
  private val onAsterisk: () -> Unit,
  private val onPound: () -> Unit,
) : DialogInterface.OnKeyListener {

  /** The key codes a terminal's keypad sends. */
  interface KeyCodes {
    fun getCode0(): Int
    fun getCode1(): Int
    fun getCode2(): Int
    fun getCode3(): Int
    fun getCode4(): Int
    fun getCode5(): Int
    fun getCode6(): Int
    fun getCode7(): Int
    fun getCode8(): Int
    fun getCode9(): Int
    fun getCodeAsterisk(): Int
    fun getCodePound(): Int
    fun getCodeRedX(): Int
    fun getCodeYellowCheveron(): Int
    fun getCodeGreenCircle(): Int
  }

  override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
    if (event?.action != KeyEvent.ACTION_DOWN) return false
    val action: (() -> Unit)? = when (keyCode) {
      keyCodes.getCode0() -> buttonMap[R.id.KBD0]
      keyCodes.getCode1() -> buttonMap[R.id.KBD1]
      keyCodes.getCode2() -> buttonMap[R.id.KBD2]
      keyCodes.getCode3() -> buttonMap[R.id.KBD3]
      keyCodes.getCode4() -> buttonMap[R.id.KBD4]
      keyCodes.getCode5() -> buttonMap[R.id.KBD5]
      keyCodes.getCode6() -> buttonMap[R.id.KBD6]
      keyCodes.getCode7() -> buttonMap[R.id.KBD7]
      keyCodes.getCode8() -> buttonMap[R.id.KBD8]
      keyCodes.getCode9() -> buttonMap[R.id.KBD9]
      keyCodes.getCodeRedX() -> buttonMap[R.id.KBD_Cancel]
      keyCodes.getCodeYellowCheveron() -> buttonMap[R.id.KBD_Backspace]
      keyCodes.getCodeGreenCircle() -> buttonMap[R.id.KBD_Enter]
      keyCodes.getCodeAsterisk() -> onAsterisk
      keyCodes.getCodePound() -> onPound
      else -> null
    }
    action?.invoke()
    return action != null
  }
}
