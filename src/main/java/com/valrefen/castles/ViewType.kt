/*
 * Lists the view kinds that registerView can wire; it has only manual entry.
 */
package com.valrefen.castles

@Deprecated("Please use AllInOneDriver interfaces instead.")
enum class ViewType {
    MANUAL_ENTRY
}
