package com.lanlavia.jawskiosk

import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.os.RemoteException
import com.lanlavia.jawskiosk.admin.Admin
import com.lanlavia.jawskiosk.session.JAWSExternalAudioDeviceListener
import com.lanlavia.jawskiosk.session.JAWSKioskEventListener
import com.lanlavia.jawskiosk.session.JAWSKioskUserAccessibilityInteractionsListener
import com.lanlavia.jawskiosk.session.JAWSKioskUserInactivityListener
import com.lanlavia.jawskiosk.session.Session
import com.lanlavia.jawskiosk.session.SessionConfigurationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.Unit
import org.json.JSONException
import org.json.JSONObject

/**
 * The ServiceConnector is an abstract interface designed to represent a connection handling service for an API.
 * It contains methods to interact with the JAWSKiosk application service and provide callback results.
 */
interface ServiceConnector : ServiceConnection {

    /**
     * Connection-state callbacks meant for setJAWSKioskCallback. onServiceConnected and
     * onServiceDisconnected share their names with the ServiceConnection events this interface
     * inherits, and onUnableToConnect covers a bindService failure, where neither of those events
     * happens.
     */
    interface ServiceCallbacks {
        /**
         * This callback event is triggered when [android.content.ServiceConnection.onServiceConnected] event occurs.
         */
        fun onServiceConnected()

        /**
         * This callback event is triggered when [android.content.ServiceConnection.onServiceDisconnected] event occurs.
         */
        fun onServiceDisconnected()

        /**
         * This callback event is triggered during unsuccessful binding.
         * See [android.content.Context.bindService].
         */
        fun onUnableToConnect(@JAWSConnectionErrors error:Int)

        /**
         *  This callback event is triggered when the connection to the service is destroyed.
         */
        fun onDestroy()

    }

    /**
     * Get the minimum JAWS service version
     */
    fun getJAWSMinServiceVersion(): Int

    /**
     * Get the JAWS service version
     */
    fun getJAWSServiceVersion(): Int

    /**
     * Starts a new communication session. This method initializes the session and
     * prepares it for further activities.
     *
     * @return An integer representing the session status.
     */
    @Throws(RemoteException::class)
    fun startSession():Int

    /**
     * Stops the current session.
     *
     * @return An integer indicating the result of the stop operation.
     */
    @Throws(RemoteException::class)
    fun stopSession():Int

    /**
     * Pauses the current session.
     *
     * @return An integer result code.
     */
    @Throws(RemoteException::class)
    fun pauseSession(listener:JAWSExternalAudioDeviceListener? = null):Int

    /**
     * Resumes the current session.
     *
     * @return An integer result code.
     */
    @Throws(RemoteException::class)
    fun resumeSession():Int

    /**
     * Terminates the current session.
     *
     * @return An integer result code.
     */
    @Throws(RemoteException::class)
    fun terminateSession():Int

    /**
     * Retrieves the current Process ID (PID) associated with the active session.
     *
     * @return The Process ID as an integer.
     */
    @Throws(RemoteException::class)
    fun getPid(): Int

    /**
     * Retrieves a list of supported languages for text-to-speech (TTS) functionality.
     *
     * @return A list of supported language codes.
     */
    @Throws(RemoteException::class)
    fun getSupportedLanguages():List<String>

    /**
     * Retrieves a list of installed languages on the device that are available for use.
     *
     * @param resultListener A callback interface to receive the result of the operation.
     *   This listener will be notified when the installed languages have been successfully retrieved
     *   or if an error occurs.
     *
     * @throws RemoteException If a remote error occurs during the operation.
     */
    @Throws(RemoteException::class)
    fun getInstalledLanguages(resultListener: Result<List<String>>)

    /**
     * Changes the language settings for the current session.
     *
     * @param languageCode A string representing the language code (e.g., "en" for English, "fr" for French).
     * @return An integer result code.
     */

    @Throws(RemoteException::class)
    fun changeLanguage(languageCode:String):Int

    @Throws(RemoteException::class)
    fun setDefaultLanguage(languageCode:String):Int

    /**
     * As with setDefaultLanguage, a binder failure surfaces as RemoteException instead of a result
     * code.
     */
    @Throws(RemoteException::class)
    fun removeLanguageSettings(languageCode:String):Int

    /**
     * Retrieves the installed voices for a specified language.
     *
     * @param languageCode A string representing the language code (e.g., "en" for English).
     * @param resultListener A Result object that will be notified with the list of [VoiceData]
     *   representing the installed voices for the given language.
     *
     * @throws RemoteException If a remote service error occurs.
     */
    @Throws(RemoteException::class)
    fun getInstalledVoices(languageCode:String, resultListener: Result<List<VoiceData>>)

    /**
     * Enables or disables the welcome message.
     */
    @Throws(RemoteException::class)
    fun enableWelcomeMessage(enable:Boolean):Int

    /**
     * Sets the welcome message data to be used.
     *
     * @param welcomeMessageData The welcome message data.
     *
     * @return An integer result code.
     *
     * @throws RemoteException If there is an issue communicating with the remote service.
     * @throws JSONException If there is an issue with handling JSON data.
     */
    @Throws(RemoteException::class, JSONException::class)
    fun setWelcomeMessage(welcomeMessageData: WelcomeMessageJsonData):Int

    /**
     * Speaks the given message.
     *
     * @param message The message set for speech.
     *
     * @param speakTypes The type of speech to use for the message.
     *
     * @return An integer result code.
     *
     * @see android.speech.tts.TextToSpeech.speak
     * @see android.speech.tts.TextToSpeech.Engine
     */
    @Deprecated(message = "Use say", replaceWith = ReplaceWith("say(message, params"))
    @Throws(RemoteException::class)
    fun speak(message:CharSequence, speakTypes: Session.SpeakTypes): Int

    /**
     * Speaks the given message using the given speech parameters.
     */
    @Throws(RemoteException::class)
    fun speak(message:CharSequence, speechParamsList:List<JAWSSpeechParams>): Int

    /**
     * Change the Jaws Kiosk's application settings by importing from [Uri]. The [Uri] of the
     * file can be obtained using [androidx.core.content.FileProvider.getUriForFile] before calling this method.
     *
     * @param applicationContext The application's context of the caller.
     * @param uri Callers applications [Uri] of the settings file.
     * @param resultListener The listener to send information on the result of this call's operation
     * @param mode [com.lanlavia.jawskiosk.admin.Admin.ImportMode] the mode to use when processing
     * JAWSKiosk Settings file. The default mode is [com.lanlavia.jawskiosk.admin.Admin.ImportMode.REPLACE].
     *
     */
    fun changeSettingsBy(applicationContext: Context, uri: Uri, resultListener: Result<Unit>,
                         mode: Admin.ImportMode = Admin.ImportMode.REPLACE)

    /**
     * Change the service's settings by importing settings from [File].
     *  @param file The application [File] get the settings from.
     *  @param resultListener The listener to send information on the result of this call's operation
     * @param mode [com.lanlavia.jawskiosk.admin.Admin.ImportMode] the mode to use when processing
     * JAWSKiosk Settings file. The default mode is [com.lanlavia.jawskiosk.admin.Admin.ImportMode.REPLACE].
     */
    fun changeSettingsBy(file: File, resultListener: Result<Unit>,
                         mode: Admin.ImportMode = Admin.ImportMode.REPLACE)

    /**
     * Deprecated. Use [changeSettingsBy] instead.
     *
     * Change the application's settings by importing from [Uri].
     *
     * @param applicationContext The application's context of the caller.
     * @param uri Callers applications [Uri] of the settings file.
     * @param resultListener The listener to send information on the result of this call's operation
     */
    @Deprecated(message = "Use fun changeSettingsBy(applicationContext:Context, uri: Uri," +
            "resultListener: Result<Unit>,mode: Admin.ImportMode)",
        replaceWith = ReplaceWith("changeSettingsBy(applicationContext,uri,resultListener)"),)
    /**
     * The ReplaceWith expression passes no mode, so an IDE-applied replacement silently picks up
     * the REPLACE default of changeSettingsBy. If merging behaviour is wanted, the mode must be
     * added by hand after the replacement.
     */
    fun changeSettings(applicationContext: Context, uri: Uri, resultListener: Result<Unit>)


    /**
     * Deprecated. Use [changeSettingsBy] instead.
     *
     * Change the service's settings by importing settings from [File].
     *  @param file The application [File] get the settings from.
     *  @param resultListener The listener to send information on the result of this call's operation
     */
    @Deprecated(message = "Use changeSettingsBy", replaceWith = ReplaceWith("changeSettingsBy(file,resultListener)"))
    fun changeSettings(file: File, resultListener: Result<Unit>)

    /**
     * Store the settings currently in use through [settingsWriter].
     *
     * @param settingsWriter The writer that receives the settings.
     * @param comment    A comment associated with settings being saved.
     * @param resultListener The listener to send information on the result of this call's operation
     * @param includeAdminPassword Whether to export the admin password.
     * @param includeLicense Whether to export the license.
     */
    fun getSettings(settingsWriter: SettingsWriter, comment:String,
                    resultListener: Result<Unit>,
                    includeAdminPassword:Boolean, includeLicense:Boolean)

    /**
     * Change the service's settings by importing settings from [File].
     *  @param file The application [File] get the settings from.
     * @param resultListener The listener to send information on the result of this call's operation
     * @param mode [com.lanlavia.jawskiosk.admin.Admin.ImportMode] the mode to use when processing
     * JAWSKiosk Settings file. The default mode is [com.lanlavia.jawskiosk.admin.Admin.ImportMode.REPLACE].
     *
     */

    fun changeSettingsByListener(file: File, resultListener: Result<Unit>,
                         mode: Admin.ImportMode = Admin.ImportMode.REPLACE)

    fun changeSettingsByListener(file:File, resultListener: Result<Unit>,
                                 mode: Admin.ImportMode = Admin.ImportMode.REPLACE,
                                 paramList:List<JAWSSpeechParams>)

    /**
     * Change the application's settings by importing from [Uri]. The [Uri] of the
     * file can be obtained using [androidx.core.content.FileProvider.getUriForFile] before calling this method.
     *
     * @param applicationContext The application's context of the caller.
     * @param uri Callers applications [Uri] of the settings file.
     * @param resultListener The listener to send information on the result of this call's operation
     */
    fun changeSettingsByListener(applicationContext: Context,
                         uri: Uri, resultListener: Result<Unit>,
                         mode: Admin.ImportMode = Admin.ImportMode.REPLACE)

    /**
     * Same rules as the File overload: mode can be skipped positionally only by naming paramList,
     * and the REPLACE default is fixed by this declaration for every implementation.
     */
    fun changeSettingsByListener(applicationContext: Context,
                         uri: Uri, resultListener: Result<Unit>,
                         mode: Admin.ImportMode = Admin.ImportMode.REPLACE,
                         paramList:List<JAWSSpeechParams>)

    /**
     * Enables or disables the privacy screen.
     *
     * @param enable Whether the privacy screen should be enabled.
     */
    @Throws(RemoteException::class)
    fun setPrivacyScreen(enable: Boolean):Int

    /**
     * The status is an Int rather than a Boolean, so it does not mirror the Boolean passed to
     * setPrivacyScreen. A failed binder call throws RemoteException instead of returning a value.
     */
    @Throws(RemoteException::class)
    fun getPrivacyScreenStatus(): Int

    /**
     * Retrieves a history of settings changes, up to the specified limit.
     *
     * @param limit The maximum number of settings history entries to retrieve.
     * @param resultListener A Result object that will be notified with the list of [SettingsHistoryData].
     *
     * @throws RemoteException If a remote service error occurs.
     */
    @Throws(RemoteException::class)
    fun getSettingsHistory(limit:Int, resultListener: Result<List<SettingsHistoryData>>)

    /**
     * Sets the [SessionConfigurationProvider] that JAWSKiosk will use to configure itself.
     *
     * @param provider An implementation of [SessionConfigurationProvider] that provides JSON configuration for the session.
     * @return A result code indicating success or failure.
     * @throws RemoteException If there is an error communicating with the remote service.
     */
    @Throws(RemoteException::class)
    fun setSessionConfigurationProvider(provider:SessionConfigurationProvider):Int

    /**
     * Removes the currently set [SessionConfigurationProvider].
     *
     * @return A result code indicating success or failure.
     * @throws RemoteException If there is an error communicating with the remote service.
     */
    @Throws(RemoteException::class)
    fun removeSessionConfigurationProvider():Int

    /**
     * JSONException is declared alongside RemoteException, so Java callers must catch both. The
     * outcome arrives through resultListener, not a return code, so a thrown exception and an
     * onFailure call are separate failure paths to handle.
     */
    @Throws(RemoteException::class, JSONException::class)
    fun setTutorVoice(voiceData: VoiceData, resultListener: Result<Unit>)

    /**
     * Same contract as setTutorVoice: the result comes through resultListener, and the two checked
     * exceptions can be thrown before any callback fires.
     */
    @Throws(RemoteException::class, JSONException::class)
    fun setDefaultVoice(voiceData: VoiceData, resultListener: Result<Unit>)

    /**
     * Same contract as setTutorVoice: the result comes through resultListener, and the two checked
     * exceptions can be thrown before any callback fires.
     */
    @Throws(RemoteException::class, JSONException::class)
    fun uninstallVoice( voiceData: VoiceData,resultListener: Result<Unit>)

    /**
     * Returns nothing, unlike most methods here, so there is no result code to check when the
     * callback is registered.
     */
    fun setJAWSKioskCallback(jawsKioskCallback : ServiceCallbacks?)

    /**
     * Registers a listener to receive JAWSKiosk service events and errors.
     *
     * @param jawsServiceListener The listener to receive callbacks.
     */
    fun registerJAWSServiceListener(jawsServiceListener:JAWSKioskEventListener)

    /**
     * Unregisters a previously registered listener.
     *
     * @param jawsServiceListener The listener to unregister.  Must be the same instance that was registered.
     */
    fun unregisterJAWSServiceListener(jawsServiceListener:JAWSKioskEventListener)

    /**
     * Retrieves diagnostic data related to JAWSKiosk's session.
     */
    @Throws(RemoteException::class)
    fun getDiagnosticsData(resultListener: Result<JSONObject>)

    /**
     * Register Inactivity Listener
     */
    @Throws(RemoteException::class)
    fun registerUserInactivityListener(timeOut:Long,
                                       unit:TimeUnit = TimeUnit.MILLISECONDS,
                                       resultListener: JAWSKioskUserInactivityListener): Int

    /**
     * Unregister Inactivity Listener
     */
    @Throws(RemoteException::class)
    fun unRegisterUserInactivityListener():Int

    /**
     * Convenience method to connect to the remote service.
     */

    fun connectToRemoteService(applicationContext: Context)

    /**
     * Convenience method to disconnect from the remote service.
     */
    fun disconnectToRemoteService(applicationContext: Context)

    /**
     * Subscribe to user accessibility interactions
     */
    fun subscribeToUserAccessibilityInteractions(resultListener: JAWSKioskUserAccessibilityInteractionsListener): Int

    /**
     * Unsubscribe from user accessibility interactions
     * Remove/disconnect the listener registered previously
     */
    @Throws(RemoteException::class)
    fun unSubscribeFromAccessibilityInteractions(): Int

}
