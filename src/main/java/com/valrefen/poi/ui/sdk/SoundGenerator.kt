package com.valrefen.poi.ui.sdk

/** Sounds a terminal plays for the entry screens and the card read. */
interface SoundGenerator {
  fun soundOk()

  fun soundError()

  fun keyTap()
}
