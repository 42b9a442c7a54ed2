/*
 * File helpers that create a directory or file only when absent, read a whole file as text, and
 * append a line.
 */
package com.valrefen.fcc

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

@JvmName("mkdirIfNotExistsOf")
fun mkdirIfNotExists(file: File): File? = file.mkdirIfNotExists()

fun File.mkdirIfNotExists(): File? {
    // Returns null only when the path is absent and mkdir fails; mkdir does not create missing
    // parent directories.
    return if(!this.exists() && !mkdir()) null else this
}

fun File.createNewFileIfNotExists(): File {
    if(!this.exists()) {
        createNewFile()
    }
    return this
}

fun File.readContents():String  = inputStream().bufferedReader().use { it.readText() }

fun File.appendToFile(string:String) {
    try {
        val bw = BufferedWriter(FileWriter(this, true))
        bw.use {
            bw.append(string)
            bw.newLine()
        }
    } catch (e:IOException) {
        e.printStackTrace()
    }
}
