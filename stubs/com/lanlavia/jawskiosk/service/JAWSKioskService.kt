/*
 * Stand-in for the JAWS Kiosk app's preference service (another app on the device, bound by
 * JAWSServiceConnector with the action "jaws_preference_service"). It is not the screen reader:
 * it keeps the session state and the settings file and calls the SDK's callbacks the way the
 * service does. headphonesPlugged/headphonesUnplugged/userInteracted play the kiosk user.
 */
package com.lanlavia.jawskiosk.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import com.lanlavia.jawskiosk.IApplySettingsInterface
import com.lanlavia.jawskiosk.IJAWSAccessibilityInteractionInterface
import com.lanlavia.jawskiosk.IJAWSAidlInterface
import com.lanlavia.jawskiosk.IJAWSPauseListener
import com.lanlavia.jawskiosk.IJAWSUserInactivityListener
import com.lanlavia.jawskiosk.IServiceDownStreamInterface
import com.lanlavia.jawskiosk.ISessionConfigFetchers
import com.lanlavia.jawskiosk.ISettingsListener
import java.io.ByteArrayOutputStream

class JAWSKioskService : Service() {
    private var downStream: IServiceDownStreamInterface? = null
    private var interactions: IJAWSAccessibilityInteractionInterface? = null
    private var sessionActive = false
    private val staged = ByteArrayOutputStream()
    var settings = ByteArray(0)
        private set

    /** The kiosk user plugs headphones in: a session starts and is ready for interaction. */
    fun headphonesPlugged() {
        binder.startSession()
    }

    fun headphonesUnplugged() {
        binder.stopSession()
    }

    fun userInteracted(packageName: String) {
        interactions?.onUserInteracted(packageName)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private val binder = object : IJAWSAidlInterface.Stub() {
        override fun isConnectionAllowed() = true
        override fun registerServiceDownStream(callback: IServiceDownStreamInterface?) {
            downStream = callback
            callback?.onJAWSServiceCreated()
        }
        override fun getSuportSDKVersion() = 22
        override fun getMinSuportSDKVersion() = 1
        override fun getPid() = Process.myPid()

        override fun startSession(): Int {
            if (sessionActive) return 15
            sessionActive = true
            downStream?.onJAWSServiceResumed()
            downStream?.onJAWSServiceSessionReady()
            return 0
        }
        override fun stopSession(): Int {
            if (!sessionActive) return 16
            sessionActive = false
            downStream?.onJAWSServiceSuspended()
            return 0
        }
        override fun terminateSession() = stopSession()
        override fun pauseJAWSSession(listener: IJAWSPauseListener?): Int {
            if (!sessionActive) return 16
            downStream?.onJAWSKioskSessionPause()
            return 0
        }
        override fun resumeJAWSSession(): Int {
            if (!sessionActive) return 20
            downStream?.onJAWSKioskSessionResume()
            return 0
        }

        override fun subscribeToUserAccessibilityInteractions(listener: IJAWSAccessibilityInteractionInterface?): Int {
            interactions = listener
            return 0
        }
        override fun unSubscribeFromAccessibilityInteractions(): Int {
            interactions?.onUnSubscribe()
            interactions = null
            return 0
        }

        // Settings: pushed in chunks (prepare, write, apply) or pulled from the SDK's reader.
        override fun prepareForNewSettings() {
            staged.reset()
        }
        override fun prepareForNewSettingsAPI(): Int {
            staged.reset()
            return 0
        }
        override fun write(data: ByteArray?): Boolean {
            staged.write(data ?: return false)
            return true
        }
        override fun applySettings(): Int {
            settings = staged.toByteArray()
            return 0
        }
        override fun applySettingsWithOption(mode: String?) = applySettings()
        override fun applySettingWithListener(mode: String?, listener: IApplySettingsInterface) {
            staged.reset()
            while (true) staged.write(listener.read(0) ?: break)
            settings = staged.toByteArray()
            listener.onSuccess()
        }
        override fun applySettingWithListenerParams(mode: String?, listener: IApplySettingsInterface, speechParams: String?) =
            applySettingWithListener(mode, listener)
        override fun getSettings(comment: String?, includeAdminPassword: Boolean, includeLicense: Boolean, listener: ISettingsListener) {
            listener.initializing()
            listener.start(settings.size.toFloat())
            for (offset in settings.indices step 102400) {
                if (!listener.write(settings.copyOfRange(offset, minOf(offset + 102400, settings.size)))) return
            }
            listener.end()
            listener.onSuccess()
        }

        // Speech, languages, voices and the rest are the screen reader's own: not played here.
        override fun say(message: CharSequence?, speakType: String?) = 9
        override fun sayText(message: CharSequence?, speechParams: String?) = 9
        override fun getSupportedLanguages(): List<String> = emptyList()
        override fun getInstalledLanguages(): List<String> = emptyList()
        override fun changeLanguage(languageCode: String?) = 9
        override fun setDefaultLanguage(languageCode: String?) = 9
        override fun removeLanguageSettings(languageCode: String?) = 9
        override fun setPrivacyScreen(enable: Boolean) = 9
        override fun getPrivacyScreenStatus() = 9
        override fun getJAWSSettings(limit: Int) = "{\"status\":9}"
        override fun getDiagnostics() = "{\"status\":9}"
        override fun registerUserInactivityListener(timeOutMillis: Long, listener: IJAWSUserInactivityListener?) = 9
        override fun unRegisterUserInactivityListener() = 9
        override fun registerSessionConfigFetchers(fetchers: ISessionConfigFetchers?) = 9
        override fun unRegisterSessionConfigFetchers() = 9
        override fun getInstalledVoices(languageCode: String?) = "{\"status\":9}"
        override fun setDefaultVoice(voiceJson: String?) = 9
        override fun setTutorVoice(voiceJson: String?) = 9
        override fun uninstallVoices(voiceJson: String?) = 9
        override fun setWelcomeMessage(welcomeMessageJson: String?) = 9
        override fun enableWelcomeMessage(enable: Boolean) = 9
    }
}
