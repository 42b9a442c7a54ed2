/*
 * Lists the outcomes of a card-type choice, including no choice and cancellation.
 */
package com.valrefen.castles.comm.transaction

enum class CardSelection(cardName: String) {
    NoCardChosen("None"),
    Cancel("Cancel"),
    Debit("Debit"),
    Credit("Credit")
}
