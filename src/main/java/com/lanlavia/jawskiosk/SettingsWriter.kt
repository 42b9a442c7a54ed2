/*
 * Declares a byte sink: start, write chunks returning a Boolean, finish.
 */
package com.lanlavia.jawskiosk

interface SettingsWriter {
    fun start()
    fun write(data: ByteArray): Boolean
    fun finish()
}
