/*
 * Holds a line of text together with the directory and file it targets.
 */
package com.valrefen.fcc

data class LogItem(
    val directoryString:String,
    val fileString:String,
    val text: String)
