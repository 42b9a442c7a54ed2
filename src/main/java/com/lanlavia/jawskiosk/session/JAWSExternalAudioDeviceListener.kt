/*
 * Callback pair for external audio device connect and disconnect, passed to pauseSession.
 */
package com.lanlavia.jawskiosk.session

interface JAWSExternalAudioDeviceListener {

    fun onExternalAudioDeviceConnected()
    fun onExternalAudioDeviceDisconnected()

}
