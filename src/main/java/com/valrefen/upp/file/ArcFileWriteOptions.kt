package com.valrefen.upp.file

/** Typesafe holder for ARC file write options */
data class ArcFileWriteOptions(
    val isFirmware: Boolean = false,
    val fileName: String? = null
)
