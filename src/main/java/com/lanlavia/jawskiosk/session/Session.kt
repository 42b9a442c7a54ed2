package com.lanlavia.jawskiosk.session

import java.util.concurrent.TimeUnit

/**
 * Default argument values declared here carry over to implementations, because overriding
 * functions cannot redeclare them.
 */
interface Session {

    /**
     *  Start a JAWS Kiosk session
     */
    fun startSession(): Int


    /**
     *  Stop a JAWS Kiosk session
     */
    fun stopSession(): Int


    /**
     *  Terminate a JAWS Kiosk session
     */
    fun terminateSession(): Int


    /**
     *  Enables or disables the privacy screen
     */
    fun setPrivacyScreen(enable: Boolean): Int

    /**
     *  Returns the privacy screen status
     */
    fun getPrivacyScreenStatus(): Int


    /**
     *  Pause a JAWS Kiosk session
     */
    fun pauseSession(): Int



    /**
     * Pause a JAWS Kiosk session.
     *
     * @param listener Notified when an external audio device is connected or disconnected.
     */
    fun pauseSession(listener: JAWSExternalAudioDeviceListener): Int


    /**
     *  Resume a JAWS Kiosk session
     */
    fun resumeSession(): Int



    /**
     * Sent to the service as the SessionSpeakType parameter.
     */
    enum class SpeakTypes {
        DefaultMessage,
        TutorMessage
    }

    /**
     * Kotlin prefers a call that needs no default values, so say(message) resolves to this
     * overload rather than to the defaulted ones.
     */
    fun say(message: CharSequence): Int = say(message, SpeakTypes.DefaultMessage)

    /**
     * A call of say(message, speakType) resolves here rather than to the three-parameter form,
     * since it fills no defaulted argument.
     */
    fun say (
        message: CharSequence,
        speakTypes: SpeakTypes = SpeakTypes.DefaultMessage,
    ): Int


    /**
     * Sent as SessionProcessingMode; AddToQueue applies wherever a mode is left out.
     */
    enum class ProcessingModes {
        AddToQueue,
        InterruptCurrent
    }

    /**
     * Speaks the given message.
     *
     * @param message The string to speak.
     *
     * @param processingMode How the message is queued.
     */
    fun say (
        message: CharSequence,
        processingMode: ProcessingModes = ProcessingModes.AddToQueue,
    ): Int

    /**
     * Speaks the given message.
     *
     * @param message The string to speak.
     *
     * @param speakTypes The type of message
     *
     * @param processingMode How the message is queued.
     */
    fun say (
        message: CharSequence,
        speakTypes: SpeakTypes = SpeakTypes.DefaultMessage,
        processingMode: ProcessingModes = ProcessingModes.AddToQueue,
    ): Int


    /**
     * Changes the current language.
     *
     * @param languageCode The language to change to.
     */
    fun changeLanguage(languageCode: String): Int

    /**
     * Register a listener on a callback object.
     *
     * @param jawsServiceListener The callback object
     */
    fun registerJAWSKioskEventListener(jawsServiceListener: JAWSKioskEventListener)

    /**
     * Unregister a listener on a callback object.
     *
     * @param jawsServiceListener The callback object
     */
    fun unregisterJAWSKioskEventListener(jawsServiceListener: JAWSKioskEventListener)


    /**
     * Registers a listener for user inactivity after the given time out.
     */
    fun registerForUserInactivity( timeOut: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, resultListener: JAWSKioskUserInactivityListener): Int


    /**
     * Unregister the user inactivity listener.
     */
    fun unRegisterUserInactivityListener(): Int

    fun subscribeToUserAccessibilityInteractions( resultListener: JAWSKioskUserAccessibilityInteractionsListener): Int

    fun unSubscribeFromAccessibilityInteractions(): Int

    fun setSessionConfigurationProvider(provider: SessionConfigurationProvider): Int

    fun removeSessionConfigurationProvider(): Int
}
