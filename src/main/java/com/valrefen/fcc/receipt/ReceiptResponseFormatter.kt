package com.valrefen.fcc.receipt

/**
 * A formatted receipt: as one text, as its lines, and the data it was made from.
 */
interface ReceiptResponseFormatter {
    fun printString(): String

    fun printList(): List<String>

    fun receiptData(): ReceiptData
}
