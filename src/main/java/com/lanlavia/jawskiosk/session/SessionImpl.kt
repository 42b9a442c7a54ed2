/*
 * Implements Session as a thin layer over the serviceConnector member inherited from BaseClient.
 * Almost every method first calls checkInitialized, then forwards its arguments and returns the
 * connector's Int result unchanged. The class declares no fields, so it holds nothing between
 * calls. The speech overloads differ only in how they build a list of JAWSSpeechParams carrying
 * speak type and processing mode, and one of them falls back to an older speak call when the
 * service lacks support.
 */
package com.lanlavia.jawskiosk.session

import com.lanlavia.jawskiosk.JAWSSpeechParams
import com.lanlavia.jawskiosk.ServiceConnector
import com.lanlavia.jawskiosk.utils.BaseClient
import java.util.concurrent.TimeUnit

/**
 * The constructor parameter is not a property, so method bodies reach the service only through the
 * inherited serviceConnector.
 */
class SessionImpl(serviceConnector: ServiceConnector) : BaseClient(serviceConnector), Session {

    /**
     * Changes the current language.
     *
     * @param languageCode The language to change to.
     */
    override fun changeLanguage(languageCode: String): Int {
        // The language code is passed on as given, with no validation or normalization in this
        // class.
        checkInitialized()
        return serviceConnector.changeLanguage(languageCode)
    }

    /**
     * Register a listener on a callback object.
     *
     * @param jawsServiceListener The callback object
     */
    override fun registerJAWSKioskEventListener(jawsServiceListener: JAWSKioskEventListener) {
        checkInitialized()
        serviceConnector.registerJAWSServiceListener(jawsServiceListener)
    }

    /**
     * Unregister a listener on a callback object.
     *
     * @param jawsServiceListener The callback object
     */
    override fun unregisterJAWSKioskEventListener(jawsServiceListener: JAWSKioskEventListener) {
        // Unlike every other method here, this one skips checkInitialized, so unregistering
        // reaches the connector without that check.
        serviceConnector.unregisterJAWSServiceListener(jawsServiceListener)
    }

    /**
     * Serves the one-argument say declared in Session, which calls it with DefaultMessage.
     */
    override fun say(message: CharSequence, speakTypes: Session.SpeakTypes): Int {
        checkInitialized()

        // Use the parameter list form when the service supports method 9
        if(isMethodSupported(9)){
            // In this branch the processing mode is fixed to AddToQueue, so this overload never
            // interrupts current speech.
            val params = listOf(
                JAWSSpeechParams("SessionSpeakType", speakTypes),
                JAWSSpeechParams("SessionProcessingMode", Session.ProcessingModes.AddToQueue),
            )
            return serviceConnector.speak(message, params)
        }
        // Fallback that sends only the speak type and no processing mode.
        return serviceConnector.speak(message, speakTypes)
    }

    private fun getSupportedLanguages(): List<String?>? {
        checkInitialized()
        return serviceConnector.getSupportedLanguages()
    }

    /**
     * Start a JAWS Kiosk session
     */
    override fun startSession() : Int{
        // Each lifecycle call returns the connector's status code as is; this class neither
        // inspects the result nor tracks session state.
        checkInitialized()
        return serviceConnector.startSession()
    }


    /**
     * Stop a JAWS Kiosk session
     */
   override fun stopSession() : Int{
        checkInitialized()
        return serviceConnector.stopSession()
    }


    /**
     *  Terminate a JAWS Kiosk session
     */
   override fun terminateSession(): Int {
        checkInitialized()
        return serviceConnector.terminateSession()
    }


    /**
     *  Enables or disables the privacy screen.
     */
    override fun setPrivacyScreen(enable: Boolean): Int {
        checkInitialized()
        // The flag is forwarded directly, and getPrivacyScreenStatus reads the status back from
        // the connector rather than from a cached value.
        return serviceConnector.setPrivacyScreen(enable)

    }

    /**
     *
     *  Get privacy screen status
     *
     */
    override fun getPrivacyScreenStatus(): Int {
        checkInitialized()
        return serviceConnector.getPrivacyScreenStatus()

    }

    /**
     * Pause a JAWS Kiosk session.
     */
    override fun pauseSession(): Int{
        checkInitialized()
        return serviceConnector.pauseSession()
    }

    /**
     * Pause a JAWS Kiosk session.
     * @param listener Notified when an external audio device is connected or disconnected.
     */
    override fun pauseSession(listener: JAWSExternalAudioDeviceListener): Int{
        checkInitialized()
        // Unlike the no-argument pause, this overload hands the audio device listener to the
        // connector together with the pause request.
        return serviceConnector.pauseSession(listener)
    }

    /**
     *  Resume a JAWS Kiosk session.
     */
    override fun resumeSession(): Int{
        checkInitialized()
        return serviceConnector.resumeSession()
    }

    override fun say(message: CharSequence, processingMode: Session.ProcessingModes): Int {
        checkInitialized()
        // The speak type is pinned to DefaultMessage and only the processing mode comes from the
        // caller. This overload does not consult isMethodSupported.
        val params = listOf(
            JAWSSpeechParams("SessionSpeakType", Session.SpeakTypes.DefaultMessage),
            JAWSSpeechParams("SessionProcessingMode", processingMode),
        )
        return serviceConnector.speak(message, params)
    }

    override fun say(
        message: CharSequence,
        speakTypes: Session.SpeakTypes,
        processingMode: Session.ProcessingModes,
    ): Int {
        checkInitialized()
        // Both values come from the caller. The keys match the other overloads, so every list-form
        // call sends the same two-entry shape.
        val params = listOf(
            JAWSSpeechParams("SessionSpeakType", speakTypes),
            JAWSSpeechParams("SessionProcessingMode", processingMode),
        )
        return serviceConnector.speak(message, params)
    }

    override fun registerForUserInactivity(timeOut: Long, unit: TimeUnit, resultListener: JAWSKioskUserInactivityListener): Int{
        checkInitialized()
        // The timeout and unit are forwarded as a pair, not converted here. When callers omit the
        // unit, Session's default of MILLISECONDS applies, so registerForUserInactivity(5000,
        // resultListener = l) means five seconds.
        return serviceConnector.registerUserInactivityListener(timeOut, unit, resultListener)
    }

    override fun unRegisterUserInactivityListener(): Int{
        checkInitialized()
        // Takes no listener argument, so it cannot name which registration to drop.
        return serviceConnector.unRegisterUserInactivityListener()
    }

    override fun subscribeToUserAccessibilityInteractions( resultListener: JAWSKioskUserAccessibilityInteractionsListener): Int{
        checkInitialized()
        return serviceConnector.subscribeToUserAccessibilityInteractions( resultListener)
    }

    override fun unSubscribeFromAccessibilityInteractions(): Int{
        checkInitialized()
        return serviceConnector.unSubscribeFromAccessibilityInteractions()
    }

    override fun setSessionConfigurationProvider(provider: SessionConfigurationProvider): Int{
        checkInitialized()
        // The provider's getSessionLanguage receives the current language code and returns the one
        // to use instead.
        return serviceConnector.setSessionConfigurationProvider(provider)
    }

    override fun removeSessionConfigurationProvider(): Int{
        checkInitialized()
        return serviceConnector.removeSessionConfigurationProvider()
    }

}
