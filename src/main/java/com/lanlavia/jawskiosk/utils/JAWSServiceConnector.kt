/*
 * Binds an app to a remote settings-and-speech service over AIDL and turns each client call into a
 * remote call, gated by the version the service reports when it connects. connectToRemoteService
 * starts the bind. onServiceConnected checks isConnectionAllowed, registers the downstream stub
 * and records serviceSDK, which isMethodSupported compares against for every later feature.
 * Settings travel either by push, where a stream is cut into TRANSACTION_SIZE chunks and written
 * before an apply call, or by pull, where the stream is staged in uriFileInputStream and the
 * service reads it back through iApplySettingsListener. Binder callbacks arrive off the main
 * thread and are posted to handler before they reach client listeners, while volatile flags keep
 * the last service state so late listeners can have it replayed.
 */
package com.lanlavia.jawskiosk.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lanlavia.jawskiosk.Constants
import com.lanlavia.jawskiosk.IApplySettingsInterface
import com.lanlavia.jawskiosk.IJAWSAccessibilityInteractionInterface
import com.lanlavia.jawskiosk.IJAWSAidlInterface
import com.lanlavia.jawskiosk.IJAWSPauseListener
import com.lanlavia.jawskiosk.IJAWSUserInactivityListener
import com.lanlavia.jawskiosk.IServiceDownStreamInterface
import com.lanlavia.jawskiosk.ISessionConfigFetchers
import com.lanlavia.jawskiosk.ISettingsListener
import com.lanlavia.jawskiosk.JAWSResult
import com.lanlavia.jawskiosk.JAWSSDKLog
import com.lanlavia.jawskiosk.JAWSSpeechParams
import com.lanlavia.jawskiosk.JAWSTimeUnitConverter
import com.lanlavia.jawskiosk.Result
import com.lanlavia.jawskiosk.ServiceConnector
import com.lanlavia.jawskiosk.SettingsHistoryData
import com.lanlavia.jawskiosk.SettingsHistoryDataList
import com.lanlavia.jawskiosk.SettingsWriter
import com.lanlavia.jawskiosk.VoiceData
import com.lanlavia.jawskiosk.VoiceDataJsonConverter
import com.lanlavia.jawskiosk.VoiceDataJsonConverter.Companion.toJson
import com.lanlavia.jawskiosk.WelcomeMessageJsonData
import com.lanlavia.jawskiosk.WelcomeMessageJsonData.Companion.toJson
import com.lanlavia.jawskiosk.admin.Admin
import com.lanlavia.jawskiosk.session.JAWSExternalAudioDeviceListener
import com.lanlavia.jawskiosk.session.JAWSKioskEventListener
import com.lanlavia.jawskiosk.session.JAWSKioskUserAccessibilityInteractionsListener
import com.lanlavia.jawskiosk.session.JAWSKioskUserInactivityListener
import com.lanlavia.jawskiosk.session.Session
import com.lanlavia.jawskiosk.session.SessionConfigurationProvider
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Acts as the ServiceConnection passed to bindService and unbindService, so the platform calls its
 * onServiceConnected, onServiceDisconnected, onBindingDied and onNullBinding overrides.
 */
class JAWSServiceConnector : ServiceConnector {
    /**
     * Public and mutable; every JAWSSDKLog call in this class uses it as the tag, so changing it
     * retags all of these log lines.
     */
    var TAG = "JAWSServiceConnector"

    /**
     * Binder proxy, non-null only after a permitted onServiceConnected and until a disconnect;
     * every remote method checks it and falls back to -1 or SERVICE_NOT_CONNECTED when it is null.
     */
    private var iRemoteService: IJAWSAidlInterface? = null
    /**
     * Records whether the client still wants a binding; onServiceConnected reads it so that a bind
     * completing after disconnectToRemoteService is unbound instead of used.
     */
    private var connectionRequested = false
    /**
     * Becomes true only once the proxy exists and isConnectionAllowed has passed; together with
     * iRemoteService it lets connectToRemoteService skip a second bind.
     */
    private var connected = false
    /**
     * Starts at 0, so before the first connection isMethodSupported(n) fails for every n of 1 or
     * more and gated methods return 9 or METHOD_NOT_SUPPORTED.
     */
    var serviceSDK = 0
    var serviceSDKMinSupportVersion = 1
    @Volatile private var isJAWSServiceCreated = false
    @Volatile private var isJAWSServiceResumed = false
    @Volatile private var isJAWSServiceSessionPaused = false
    @Volatile private var isJAWSServiceSessionReady = false
    /**
     * Setting the package below makes the bind intent explicit, which Android requires for
     * bindService since API 21.
     */
    private val connectionRequest = "jaws_preference_service"
    private val servicePackage = "com.lanlavia.jawskiosk"
    private var jawsKioskCallback: ServiceConnector.ServiceCallbacks? = null
    /**
     * Held weakly so the connector does not keep the context alive; it is used only to unbind a
     * connection that completes after a disconnect.
     */
    private var weakContext: WeakReference<Context>? = null
    /**
     * Copy-on-write so binder-thread callbacks can iterate while the main thread adds or removes
     * listeners; each forEach walks a snapshot, and duplicates are allowed.
     */
    private val jawsKioskEventListeners = CopyOnWriteArrayList<JAWSKioskEventListener>()
    /**
     * settingsWriter and resultListener are set by getSettings, consumed by iSettingsListener, and
     * cleared on the main thread after onSuccess or onError, so only one export can be in flight;
     * a second getSettings overwrites the first one's pair.
     */
    var settingsWriter: SettingsWriter? = null
    /**
     * Result listener of the pull-style import; iApplySettingsListener clears it on the main
     * thread after delivering one result.
     */
    var applySettingListener: Result<Unit>? = null
    var resultListener: Result<Unit>? = null
    /**
     * Stream the service pulls from during a pull-style import; only stageSettingsStream,
     * closeStagedSettingsStream and read touch it.
     */
    var uriFileInputStream: InputStream? = null
    /**
     * Mode of the most recent staged import, written by stageSettingsStream.
     */
    var adminModeApplySettings: Admin.ImportMode? = null
    /**
     * Set by pauseSession and dropped once stopSession, terminateSession or resumeSession returns
     * 0; iJAWSPauseListener reads it when its posted block runs.
     */
    private var jawsKioskPauseListeners: JAWSExternalAudioDeviceListener? = null
    /**
     * Stored only when the service accepts the registration with 0, and cleared when the service
     * sends onUnRegister.
     */
    private var jawsKioskUserInActivityListener: JAWSKioskUserInactivityListener? = null
    /**
     * Replaced on each subscribe and cleared on the main thread when the service sends
     * onUnSubscribe.
     */
    private var jawsKioskUserAccessibilityInteractionListener: JAWSKioskUserAccessibilityInteractionsListener? = null

    /**
     * Kept so removeSessionConfigurationProvider can drop the reference to the stub that was
     * registered.
     */
    private var sessionConfigFetchers: ISessionConfigFetchers? = null

    /**
     * Handler on the UI thread to post incomming work to
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Replaces any earlier callback; since every use goes through ?., passing null silences
     * connection notifications.
     */
    override fun setJAWSKioskCallback(jawsKioskCallback: ServiceConnector.ServiceCallbacks?) {
        this.jawsKioskCallback = jawsKioskCallback
        JAWSSDKLog.i(TAG, "Callback for JAWS Kiosk has been set successfully.")
    }

    /**
     * Adds the listener and then replays the stored state synchronously on the caller's thread,
     * not through handler, in the order enabled, start, ready, pause. For example, after a resume
     * and a session-ready event the listener gets onJAWSKioskSessionStart and then
     * onJAWSKioskSessionReady. Registering the same listener twice makes it receive every later
     * event twice.
     */
    override fun registerJAWSServiceListener(jawsServiceListener: JAWSKioskEventListener) {
        jawsKioskEventListeners.add(jawsServiceListener)
        JAWSSDKLog.i(
            TAG,
            "JAWS service listener registered. Checking and sending current status..."
        )
        if (isJAWSServiceCreated) {
            JAWSSDKLog.i(
                TAG,
                "JAWS accessibility service has been enabled. Notifying listener."
            )
            jawsServiceListener.onJAWSKioskAccessibilityServiceEnabled()
        }

        if (isJAWSServiceResumed) {
            JAWSSDKLog.i(
                TAG,
                "JAWS service has been resumed. Notifying listener."
            )
            jawsServiceListener.onJAWSKioskSessionStart()
        }

        if (isJAWSServiceSessionReady) {
            JAWSSDKLog.i(
                TAG,
                "JAWS service session is ready. Notifying listener."
            )
            jawsServiceListener.onJAWSKioskSessionReady()
        }

        if (isJAWSServiceSessionPaused) {
            JAWSSDKLog.i(
                TAG,
                "JAWS service session is Paused. Notifying listener."
            )
            jawsServiceListener.onJAWSKioskSessionPause()
        }
    }

    /**
     * Removes a single occurrence, so a listener added twice stays registered once.
     */
    override fun unregisterJAWSServiceListener(jawsServiceListener: JAWSKioskEventListener) {
        jawsKioskEventListeners.remove(jawsServiceListener)
        JAWSSDKLog.i(TAG, "Unregistering JAWS service listener.")
    }

    override fun connectToRemoteService(applicationContext: Context) {
        // Stored before any early return so that a connection which completes after a disconnect
        // can still be unbound.
        weakContext = WeakReference(applicationContext)

        JAWSSDKLog.i(TAG, "Initiating connection to the remote service.")
        connectionRequested = true
        // When already connected, the callback fires again synchronously and no new bind is made.
        if (connected && iRemoteService != null) {
            JAWSSDKLog.i(TAG, "Already connected. No action needed.")
            jawsKioskCallback?.onServiceConnected()
            return
        }

        val intent = Intent(connectionRequest).apply {
            `package` = servicePackage
        }

        // bindService returns false when the service cannot be found or bound, which is reported
        // as -2; on true, the outcome arrives later in onServiceConnected.
        if (!applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            JAWSSDKLog.e(TAG, "Failed to bind service. Connection attempt unsuccessful.")
            jawsKioskCallback?.onUnableToConnect(-2)
        } else {
            JAWSSDKLog.i(TAG, "Successfully bound to the remote service.")
        }
    }

    override fun disconnectToRemoteService(applicationContext: Context) {
        JAWSSDKLog.i(TAG, "Initiating disconnection from the remote service.")
        // The old value is kept so the middle branch knows whether a bind may still be pending
        // after the flag is cleared.
        val wasRequested = connectionRequested
        connectionRequested = false
        // Proxy and flag are dropped and the client told before unbinding, because unbindService
        // does not trigger onServiceDisconnected.
        if (connected) {
            JAWSSDKLog.i(TAG, "Unbinding from the remote service.")
            iRemoteService = null
            connected = false
            jawsKioskCallback?.onServiceDisconnected()
            applicationContext.unbindService(this)
        } else if (wasRequested) {
            JAWSSDKLog.i(TAG, "Unbinding from the remote service.")
            applicationContext.unbindService(this)
        } else {
            JAWSSDKLog.i(TAG, "Already disconnected. No action needed.")
        }
        // Runs on every path, so clients must register their event listeners again after
        // reconnecting.
        jawsKioskEventListeners.clear()
    }

    /**
     * The platform delivers this on the main thread; it either adopts the binder, rejects it, or
     * unbinds it when no connection is wanted.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        JAWSSDKLog.i(TAG, "Connected to the JAWS for Kiosk Service.")
        if (connectionRequested) {
            iRemoteService = IJAWSAidlInterface.Stub.asInterface(service)
            JAWSSDKLog.i(TAG, "IBinder object successfully obtained and assigned to iRemoteService.")

            // Inside apply, isConnectionAllowed, registerServiceDownStream and the version getters
            // are remote calls on the new proxy.
            iRemoteService?.apply {
                connected = true

                JAWSSDKLog.i(TAG, "Connection to iRemoteService established successfully.")
                // On rejection the proxy is discarded and -3 reported, but the binding itself
                // stays until disconnectToRemoteService unbinds it.
                if (!isConnectionAllowed()) {
                    JAWSSDKLog.e(TAG, "Connection to the JAWS for Kiosk Service is not allowed.")
                    connected = false
                    iRemoteService = null
                    jawsKioskCallback?.onUnableToConnect(-3)
                    return
                }

                JAWSSDKLog.i(TAG, "Registering the service down stream callbacks.")
                // Registered before reading versions so state events start flowing as soon as the
                // connection is accepted.
                registerServiceDownStream(iServiceDownStream)
                serviceSDK = getSuportSDKVersion()
                // A reported minimum of 0 is stored as 1; for example, a service answering 0 and 5
                // yields serviceSDKMinSupportVersion 1 and serviceSDK 5.
                serviceSDKMinSupportVersion = getMinSuportSDKVersion().let {
                    if (it != 0) it else 1
                }

                JAWSSDKLog.i(TAG, "Sending onServiceConnected callback.")
                // Notify the client that the service is connected
                jawsKioskCallback?.onServiceConnected()

                JAWSSDKLog.i(TAG,
                    "Service SDK Version: $serviceSDK, Minimum Supported SDK Version: $serviceSDKMinSupportVersion")
            } ?: run {
                JAWSSDKLog.e(TAG, "iRemoteService is null. Unable to establish connection.")
                jawsKioskCallback?.onUnableToConnect(500)
            }

        } else {
            // The bind finished after the client disconnected; if the weak context has already
            // been collected, no unbind takes place.
            JAWSSDKLog.i(TAG, "Connection requested is false. Disconnecting from the service.")
            weakContext?.get()?.unbindService(this)
            weakContext = null
        }
    }

    /**
     * Called when the service process dies; the platform keeps the binding and calls
     * onServiceConnected again on restart, which rebuilds state only while connectionRequested is
     * still true.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        JAWSSDKLog.i(TAG, "Disconnected from the JAWS JAWS for Kiosk Service.")
        iRemoteService = null
        connected = false
        jawsKioskCallback?.onServiceDisconnected()
    }

    /**
     * Push import run synchronously on the calling thread, including every binder write: prepare,
     * write the stream chunk by chunk, then apply with the mode name. Every outcome is posted to
     * the main thread.
     */
    override fun changeSettingsBy(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode
    ) {
        JAWSSDKLog.i(TAG, "Initiating changeSettingsBy process.")
        // Opened before the connection check, so every exit path below has to close it. A null
        // stream means nothing is written and apply is still called.
        val inputStream = applicationContext.contentResolver.openInputStream(uri)
        JAWSSDKLog.i(TAG, "Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            if (isMethodSupported(3)) {
                JAWSSDKLog.i(TAG, "Using new settings API.")
                val result = remoteService.prepareForNewSettingsAPI()
                if (result != 0) {
                    handler.post {
                        JAWSSDKLog.e(TAG, "changeSettingsBy failed. $result")
                        resultListener.onFailure(result)
                    }
                    inputStream?.close()
                    return
                }
            } else {
                remoteService.prepareForNewSettings()
            }

            // Wrapped in an 8192-byte buffer unless the stream is already a BufferedInputStream.
            inputStream?.let { fileInputStream: InputStream ->
                val bufferedFileInputStream = fileInputStream as? BufferedInputStream
                    ?: BufferedInputStream(fileInputStream, 8192)
                // use closes the buffered stream, and with it the wrapped stream, on normal end,
                // on break and on exception, and yields ret as continueWriting.
                val continueWriting = bufferedFileInputStream.use {
                    val buffer = ByteArray(Constants.TRANSACTION_SIZE)
                    var bytesRead = it.read(buffer)
                    var ret = true
                    while (bytesRead >= 0) {
                        // A short read is copied into an exact-size array so the service never
                        // gets stale bytes left from the previous chunk; for example, a final read
                        // of 100 bytes is sent as a 100-byte array.
                        val data = if (bytesRead != Constants.TRANSACTION_SIZE){
                            JAWSSDKLog.e(TAG, "bytesRead != Constants.TRANSACTION_SIZE")
                            val chunk = ByteArray(bytesRead)
                            System.arraycopy(buffer, 0, chunk, 0, bytesRead)
                            chunk
                        }else buffer
                        // write data
                        if(!remoteService.write(data)) {
                            handler.post {
                                JAWSSDKLog.e(TAG, "changeSettingsBy failed. WRITE_ERROR")
                                resultListener.onFailure(JAWSResult.WRITE_ERROR)
                            }
                            ret = false
                            break
                        }
                        bytesRead = it.read(buffer)
                    }
                    return@use ret
                }
                if(!continueWriting) return
                fileInputStream.close() // close the file input stream
            }

            // mode.name passes the enum constant's name as a string.
            val result = remoteService.applySettingsWithOption(mode.name)
            JAWSSDKLog.i(TAG, "applySettingsWithOption result: $result")
            // 0 means success; any other value is handed to onFailure unchanged.
            if (result == 0) {
                handler.post { resultListener.onSuccess(Unit) }
            } else {
                handler.post { resultListener.onFailure(result) }
            }
        } ?: run {
            inputStream?.close()
            handler.post {
                JAWSSDKLog.e(TAG, "changeSettingsBy failed. SERVICE_NOT_CONNECTED")
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        }
    }

    /**
     * Same push sequence as the URI changeSettingsBy, but ends with applySettings, which takes no
     * import mode.
     */
    override fun changeSettings(applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>) {
        JAWSSDKLog.i(TAG, "Initiating changeSettingsBy Uri process.")
        val inputStream = applicationContext.contentResolver.openInputStream(uri)
        JAWSSDKLog.i(TAG, "Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            if (isMethodSupported(3)) {
                val result = remoteService.prepareForNewSettingsAPI()
                if (result != 0) {
                    handler.post {
                        JAWSSDKLog.e(TAG, "changeSettingsBy Uri failed. $result")
                        resultListener.onFailure(result)
                    }
                    inputStream?.close()
                    return
                }
            } else {
                remoteService.prepareForNewSettings()
            }

            inputStream?.let { fileInputStream: InputStream ->
                val bufferedFileInputStream = fileInputStream as? BufferedInputStream
                    ?: BufferedInputStream(fileInputStream, 8192)
                val continueWriting = bufferedFileInputStream.use {
                    val buffer = ByteArray(Constants.TRANSACTION_SIZE)
                    var bytesRead = it.read(buffer)
                    var ret = true
                    while (bytesRead >= 0) {
                        val data = if (bytesRead != Constants.TRANSACTION_SIZE){
                            JAWSSDKLog.e(TAG, "bytesRead != Constants.TRANSACTION_SIZE")
                            val chunk = ByteArray(bytesRead)
                            System.arraycopy(buffer, 0, chunk, 0, bytesRead)
                            chunk
                        }else buffer
                        // write data
                        if(!remoteService.write(data)) {
                            handler.post {
                                JAWSSDKLog.e(TAG, "changeSettingsBy Uri failed. WRITE_ERROR")
                                resultListener.onFailure(JAWSResult.WRITE_ERROR)
                            }
                            ret = false
                            break
                        }
                        bytesRead = it.read(buffer)
                    }
                    return@use ret
                }
                if(!continueWriting) return
                fileInputStream.close() // close the file input stream
            }

            val result = remoteService.applySettings()
            JAWSSDKLog.i(TAG, "applySettingsWithOption result: $result")
            if (result == 0) {
                handler.post { resultListener.onSuccess(Unit) }
            } else {
                handler.post { resultListener.onFailure(result) }
            }
        } ?: run {
            inputStream?.close()
            handler.post {
                JAWSSDKLog.e(TAG, "changeSettingsBy failed. SERVICE_NOT_CONNECTED")
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        }
    }

    /**
     * File push variant: only a prepare failure is posted; write failures and the final result
     * reach resultListener synchronously on the calling thread. A missing file makes
     * FileInputStream throw FileNotFoundException to the caller.
     */
    override fun changeSettingsBy(file: File, resultListener: Result<Unit>, mode: Admin.ImportMode) {
        JAWSSDKLog.i(TAG, "Initiating changeSettingsBy file and mode process.")
        JAWSSDKLog.i(TAG, "Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            if (isMethodSupported(3)) {
                val result = remoteService.prepareForNewSettingsAPI()
                if (result != 0) {
                    handler.post {
                        JAWSSDKLog.e(TAG, "changeSettingsBy file and mode failed. $result")
                        resultListener.onFailure(result)
                    }
                    return
                }
            } else {
                remoteService.prepareForNewSettings()
            }

            // Opened only after prepare succeeded, so the early return above leaves no stream
            // open.
            val fileInputStream = FileInputStream(file)
            // A FileInputStream is never a BufferedInputStream, so this always wraps it.
            val bufferedFileInputStream = fileInputStream as? BufferedInputStream
                ?: BufferedInputStream(fileInputStream, 8192)
            val continueWriting = bufferedFileInputStream.use {
                val buffer = ByteArray(Constants.TRANSACTION_SIZE)
                var bytesRead = it.read(buffer)
                var ret = true
                while (bytesRead >= 0) {
                    val data = if (bytesRead != Constants.TRANSACTION_SIZE) {
                        JAWSSDKLog.e(TAG, "bytesRead != Constants.TRANSACTION_SIZE")
                        val chunk = ByteArray(bytesRead)
                        System.arraycopy(buffer, 0, chunk, 0, bytesRead)
                        chunk
                    } else buffer
                    // write data
                    if (!remoteService.write(data)) {
                        JAWSSDKLog.e(TAG, "changeSettingsBy file and mode failed. WRITE_ERROR")
                        resultListener.onFailure(JAWSResult.WRITE_ERROR)
                        ret = false
                        break
                    }
                    bytesRead = it.read(buffer)
                }
                return@use ret
            }
            if (!continueWriting) return

            val result = remoteService.applySettingsWithOption(mode.name)
            JAWSSDKLog.i(TAG, "applySettingsWithOption result: $result")
            if (result == 0) {
                resultListener.onSuccess(Unit)
            } else {
                resultListener.onFailure(result)
            }
        } ?: run {
            resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
        }
    }

    /**
     * Same as the file changeSettingsBy but ends with applySettings without a mode, and likewise
     * reports write and apply results synchronously.
     */
    override fun changeSettings(file: File, resultListener: Result<Unit>) {
        JAWSSDKLog.i(TAG, "Initiating changeSettingsBy file process.")
        JAWSSDKLog.i(TAG, "Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            if (isMethodSupported(3)) {
                val result = remoteService.prepareForNewSettingsAPI()
                if (result != 0) {
                    handler.post {
                        JAWSSDKLog.e(TAG, "changeSettingsBy file failed. $result")
                        resultListener.onFailure(result)
                    }
                    return
                }
            } else {
                remoteService.prepareForNewSettings()
            }

            val fileInputStream = FileInputStream(file)
            val bufferedFileInputStream = fileInputStream as? BufferedInputStream
                ?: BufferedInputStream(fileInputStream, 8192)
            val continueWriting = bufferedFileInputStream.use {
                val buffer = ByteArray(Constants.TRANSACTION_SIZE)
                var bytesRead = it.read(buffer)
                var ret = true
                while (bytesRead >= 0) {
                    val data = if (bytesRead != Constants.TRANSACTION_SIZE) {
                        JAWSSDKLog.e(TAG, "bytesRead != Constants.TRANSACTION_SIZE")
                        val chunk = ByteArray(bytesRead)
                        System.arraycopy(buffer, 0, chunk, 0, bytesRead)
                        chunk
                    } else buffer
                    // write data
                    if (!remoteService.write(data)) {
                        JAWSSDKLog.e(TAG, "changeSettingsBy file failed. WRITE_ERROR")
                        resultListener.onFailure(JAWSResult.WRITE_ERROR)
                        ret = false
                        break
                    }
                    bytesRead = it.read(buffer)
                }
                return@use ret
            }
            if (!continueWriting) return

            val result = remoteService.applySettings()
            JAWSSDKLog.i(TAG, "applySettingsWithOption result: $result")
            if (result == 0) {
                resultListener.onSuccess(Unit)
            } else {
                resultListener.onFailure(result)
            }
        } ?: run {
            resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
        }
    }

    /**
     * Export: stores the writer and listener in fields shared with iSettingsListener, then asks
     * the service, which calls back start, write for each chunk, end, and finally onSuccess or
     * onError. With no service nothing happens and resultListener is never called.
     */
    override fun getSettings(
        settingsWriter: SettingsWriter,
        comment: String,
        resultListener: Result<Unit>,
        includeAdminPassword: Boolean,
        includeLicense: Boolean
    ) {
        JAWSSDKLog.i(TAG,
            "Initiating getSettings process by writer. Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            this.resultListener = resultListener
            this.settingsWriter = settingsWriter
            JAWSSDKLog.i(TAG, "Requesting settings from the JAWS Preference Service.")
            remoteService.getSettings(comment,
                includeAdminPassword,
                includeLicense,
                iSettingsListener)
        }
    }

    /**
     * Close failures are swallowed by runCatching; nulling the field makes later read calls return
     * null.
     */
    private fun closeStagedSettingsStream() {
        uriFileInputStream?.let { runCatching { it.close() } }
        uriFileInputStream = null
    }

    /**
     * Replaces the staged import stream. Without the service nothing reads it, so it is closed
     * again at once.
     */
    private fun stageSettingsStream(mode: Admin.ImportMode, open: () -> InputStream?) {
        // The previous staged stream is closed first so a new import cannot leave an unread one
        // open.
        closeStagedSettingsStream()
        // If open throws, the exception reaches the caller and the field stays null because it was
        // just cleared.
        uriFileInputStream = open()
        adminModeApplySettings = mode
        if (iRemoteService == null) closeStagedSettingsStream()
    }

    /**
     * Pull-style import: the stream is staged in uriFileInputStream and the service reads it back
     * through iApplySettingsListener.read. If the service is not connected, the staged stream is
     * closed and no result is ever delivered.
     */
    override fun changeSettingsByListener(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode
    ) {
        // Staging happens before the connection check; with a service present the stream stays
        // open until read reaches its end or onError closes it.
        stageSettingsStream(mode) { applicationContext.contentResolver.openInputStream(uri) }
        JAWSSDKLog.i(TAG,
            "Initiating applySetting process. Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            applySettingListener = resultListener
            JAWSSDKLog.i(TAG, "Apply settings to the JAWS Preference Service.")
            remoteService.applySettingWithListener(mode.name, iApplySettingsListener)
        }
    }

    /**
     * File variant of the pull import; apart from how the stream is opened it behaves like the URI
     * version above.
     */
    override fun changeSettingsByListener(file: File,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode) {
        stageSettingsStream(mode) { FileInputStream(file) }
        JAWSSDKLog.i(TAG,
            "Initiating applySetting process. Is iRemoteService available? ${iRemoteService != null}")
        iRemoteService?.let { remoteService ->
            applySettingListener = resultListener
            JAWSSDKLog.i(TAG, "Apply settings to the JAWS Preference Service.")
            remoteService.applySettingWithListener(mode.name, iApplySettingsListener)
        }
    }

    /**
     * Receives export data on binder threads; write runs synchronously there and its return value
     * tells the service whether to keep sending.
     */
    private val iSettingsListener: ISettingsListener = object : ISettingsListener.Stub() {
        // Byte counters: start stores the announced size and resets settingsRead, and each write
        // adds its array length.
        var settingsSize = 0F
        var settingsRead = 0F

        override fun initializing() {
            JAWSSDKLog.i(TAG, "Settings listener initializing.")
        }

        override fun start(settingsSize: Float) {
            this.settingsSize = settingsSize
            settingsRead = 0.0F
            JAWSSDKLog.i(TAG, "Settings listener started. Size: $settingsSize")
            settingsWriter?.start()
        }

        // Returns true only when data is non-null and the writer accepts it. Null data yields
        // NO_DATA, and a refusing or absent writer yields WRITE_ERROR; both post the failure
        // through onError and return false.
        override fun write(data: ByteArray?): Boolean {
            return data?.let {
                settingsRead += data.size
                if(settingsWriter?.write(data) == true) {
                    JAWSSDKLog.i(TAG, "Settings listener wrote ${data.size} bytes.")
                    true
                }else {
                    onError(JAWSResult.WRITE_ERROR)
                    false
                }
            } ?: run {
                onError(JAWSResult.NO_DATA)
                false
            }
        }

        override fun end() {
            JAWSSDKLog.i(TAG, "Settings listener ended.")
            settingsWriter?.finish()
        }

        // Posted so the client runs on the main thread; clearing both fields there, after
        // delivery, limits each getSettings to one result.
        override fun onSuccess() {
            handler.post {
                JAWSSDKLog.i(TAG, "Settings listener onSuccess.")
                resultListener?.onSuccess(Unit)
                resultListener = null
                settingsWriter = null
            }
        }

        // Called by the service and also by write above. If write fails and the service then sends
        // onError too, both blocks are posted in order; the first delivers and clears, so the
        // second finds resultListener null.
        override fun onError(error: Int) {
            handler.post {
                JAWSSDKLog.e(TAG, "Settings listener onError: $error")
                resultListener?.onFailure(error)
                resultListener = null
                settingsWriter = null
            }
        }
    }

    /**
     * Service side of the pull import: the service calls read repeatedly for chunks of the staged
     * stream, then reports the outcome through onSuccess or onError.
     */
    private val iApplySettingsListener: IApplySettingsInterface.Stub = object :
        IApplySettingsInterface.Stub() {

        // Returns the next chunk of up to TRANSACTION_SIZE bytes, or null when nothing is staged,
        // at end of stream, or on any exception. A stream of two and a half chunks yields two full
        // arrays, one half-size copy, then null.
        override fun read(offset: Int): ByteArray? {
            return try {
                val bufferedFileInputStream = uriFileInputStream?.let { uriFileStream ->
                    val buffer = ByteArray(Constants.TRANSACTION_SIZE)
                    val bytes = uriFileStream.read(buffer, 0, Constants.TRANSACTION_SIZE)
                    JAWSSDKLog.i(TAG, "BYTES READ --> $bytes")

                    //If the bytes read is -1, the end of the file has been reached
                    if (bytes == -1) {
                        // The stream is closed on end of stream, and return null leaves read
                        // itself, not just the let block.
                        uriFileStream.close()
                        return null
                    }

                    val data = if (bytes != Constants.TRANSACTION_SIZE) {
                        JAWSSDKLog.e(TAG, "bytesRead != Constants.TRANSACTION_SIZE")
                        val chunk = ByteArray(bytes)
                        System.arraycopy(buffer, 0, chunk, 0, bytes)
                        chunk
                    } else buffer
                    data
                }
                JAWSSDKLog.i(TAG, "SERVICE CONNECTOR bytesRead --> ${bufferedFileInputStream?.size}")
                bufferedFileInputStream
            } catch (e: Exception) {
                JAWSSDKLog.e(TAG, "SERVICE CONECTOR EXP -> $e")
                null
            }
        }

        // Leaves uriFileInputStream alone; read closes it once it reaches the end.
        override fun onSuccess() {
            handler.post {
                applySettingListener?.onSuccess(Unit)
                applySettingListener = null
            }
        }

        // The staged stream is closed at once on the binder thread, before the failure is posted
        // to the main thread.
        override fun onError(error: Int) {
            closeStagedSettingsStream()
            handler.post {
                JAWSSDKLog.e(TAG, "changeSettingsBy failed. $error")
                applySettingListener?.onFailure(error)
                applySettingListener = null
            }
        }
    }

    /**
     * Each handler updates the volatile flags on the binder thread before posting, so a listener
     * registered meanwhile has the new state replayed; every listener gets its own posted block.
     */
    private val iServiceDownStream: IServiceDownStreamInterface.Stub =
        object : IServiceDownStreamInterface.Stub() {
            override fun onJAWSServiceCreated() {
                JAWSSDKLog.i(TAG, "JAWS service created.")
                isJAWSServiceCreated = true
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskAccessibilityServiceEnabled()
                    }
                }
            }

            override fun onJAWSServiceDestroy() {
                JAWSSDKLog.i(TAG, "JAWS service destroyed.")
                isJAWSServiceCreated = false
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskAccessibilityServiceDisabled()
                    }
                }
            }

            // A resume starts a new session, so ready and paused are reset until the service
            // reports them again.
            override fun onJAWSServiceResumed() {
                JAWSSDKLog.i(TAG, "JAWS service resumed. Notifying listeners.")
                isJAWSServiceResumed = true
                isJAWSServiceSessionReady = false
                isJAWSServiceSessionPaused = false
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskSessionStart()
                    }
                }
            }

            // Suspension clears all three session flags but leaves isJAWSServiceCreated unchanged.
            override fun onJAWSServiceSuspended() {
                JAWSSDKLog.i(TAG, "JAWS service suspended. Notifying listeners.")
                isJAWSServiceResumed = false
                isJAWSServiceSessionReady = false
                isJAWSServiceSessionPaused = false
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskSessionStop()
                    }
                }
            }

            // Ready also clears paused, so replay never reports a paused session as ready.
            override fun onJAWSServiceSessionReady() {
                JAWSSDKLog.i(TAG, "JAWS service session ready. Notifying listeners.")
                isJAWSServiceSessionReady = true
                isJAWSServiceSessionPaused = false
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskSessionReady()
                    }
                }
            }

            // Ignored: it changes no flag and notifies no listener.
            @Deprecated("Use onJAWSServiceSessionReady")
            override fun onJAWSServiceFirstInteractionOfSession() {
                // No-op; replaced by onJAWSServiceSessionReady
            }

            // Only the paused flag changes; created, resumed and ready keep their values.
            override fun onJAWSKioskSessionPause() {
                JAWSSDKLog.i(TAG, "JAWS service session paused. Notifying listeners.")
                isJAWSServiceSessionPaused = true
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskSessionPause()
                    }
                }
            }

            // Clears paused so later registrations are not told about a pause that has ended.
            override fun onJAWSKioskSessionResume() {
                JAWSSDKLog.i(TAG, "JAWS service session resumed. Notifying listeners.")
                isJAWSServiceSessionPaused = false
                jawsKioskEventListeners.forEach { listener ->
                    handler.post {
                        listener.onJAWSKioskSessionResume()
                    }
                }
            }

        }

    /**
     * Both events post to the main thread and read jawsKioskPauseListeners inside the posted
     * block, so clearing the field before the block runs drops the event.
     */
    private val iJAWSPauseListener: IJAWSPauseListener.Stub = object : IJAWSPauseListener.Stub() {
        override fun onHeadphonesConnected() {
            handler.post {
                JAWSSDKLog.i(TAG, "External audio device connected.")
                jawsKioskPauseListeners?.onExternalAudioDeviceConnected()
            }
        }

        override fun onHeadphonesDisconnected() {
            JAWSSDKLog.i(TAG, "External audio device disconnected.")
            handler.post {
                jawsKioskPauseListeners?.onExternalAudioDeviceDisconnected()
            }
        }
    }

    private val iJAWSUserInactivityListener: IJAWSUserInactivityListener.Stub =
        object : IJAWSUserInactivityListener.Stub() {
            // The listener is captured by also before the field is nulled, so the posted
            // onUnRegister still reaches the old listener even though the field is already null.
            override fun onUnRegister() {
                JAWSSDKLog.i(TAG, "iJAWSUserInactivityListener onUnRegister received.")
                jawsKioskUserInActivityListener?.also {
                    handler.post {
                        JAWSSDKLog.i(TAG, "Informing onUnRegister to listener.")
                        it.onUnRegister()
                    }
                }
                jawsKioskUserInActivityListener = null
            }

            // The binder thread waits for the listener's own answer, which runs on the main
            // thread, and returns it to the service.
            override fun onTimeOut(): Boolean {
                JAWSSDKLog.i(TAG, "iJAWSUserInactivityListener onTimeOut received.")
                // Stays true when no listener is set or when waiting for the answer fails with an
                // exception.
                var timeOutHandled = true
                jawsKioskUserInActivityListener?.also {
                    val future = CompletableFuture<Boolean>()
                    handler.post {
                        JAWSSDKLog.i(TAG, "Informing onTimeOut to listener.")
                        future.complete(it.onTimeOut())
                    }
                    try {
                        // Waits with no time limit, so this binder thread stays blocked until the
                        // main thread has run the listener's onTimeOut.
                        timeOutHandled = future.get()
                    } catch (e: Exception) {
                        JAWSSDKLog.e(TAG, "Exception occurred while waiting for the timeout result", e)
                    }
                } // Return 'true' if no listeners
                JAWSSDKLog.i(TAG, "iJAWSUserInactivityListener onTimeOut, timeOutHandled = $timeOutHandled")

                return timeOutHandled
            }

        }

    private val iJAWSKioskAccessibilityInteractionsListener: IJAWSAccessibilityInteractionInterface.Stub =
        object : IJAWSAccessibilityInteractionInterface.Stub() {
            // Posted to the main thread; the listener is read when the block runs, so an event
            // arriving after unsubscription reaches nobody.
            override fun onUserInteracted(packageName: String) {
                JAWSSDKLog.i(TAG,
                    "iJAWSKioskAccessibilityInteractionsListener onUserInteracted received on $packageName.")
                handler.post {
                    JAWSSDKLog.i(TAG, "Informing onUserInteracted to listeners.")
                    jawsKioskUserAccessibilityInteractionListener?.onUserInteracted(packageName)
                }
            }

            override fun onUnSubscribe() {
                JAWSSDKLog.i(TAG,
                    "iJAWSKioskAccessibilityInteractionsListener onUnSubscribe received.")
                // The listener is told first and the field cleared afterwards, both inside the
                // same posted block.
                handler.post {
                    JAWSSDKLog.i(TAG, "Informing onUnSubscribe to listeners.")
                    jawsKioskUserAccessibilityInteractionListener?.onUnSubscribe()
                    jawsKioskUserAccessibilityInteractionListener = null
                }
            }
        }

    /**
     * Returns 0 when no service is connected, otherwise the pid the remote proxy reports.
     */
    override fun getPid(): Int {
        return iRemoteService?.pid ?: 0
    }

    override fun changeLanguage(languageCode: String): Int {
        JAWSSDKLog.i(TAG, "Changing language received languageCode $languageCode")
        // Dashes become underscores before splitting; for example "en-US" becomes "en_US", then
        // Locale("en", "US"), and "en_US" is sent. Parts beyond the third are dropped.
        val locale = languageCode.replace("-", "_").split("_").let { parts ->
            when (parts.size) {
                1 -> Locale(parts[0])
                2 -> Locale(parts[0], parts[1])
                else -> Locale(parts[0], parts[1], parts[2])
            }
        }

        JAWSSDKLog.i(TAG, "Changing language to $locale")
        JAWSSDKLog.i(TAG, "Changing language, is iRemoteService available${iRemoteService != null}")
        // Not version-gated; -1 means no connected service.
        return iRemoteService?.changeLanguage(locale.toString())
            ?: -1
    }

    override fun getSupportedLanguages(): List<String> {
        JAWSSDKLog.i(TAG,
            "Retrieving supported languages, is iRemoteService available? ${iRemoteService != null}")
        // orEmpty turns both a missing service and a null answer into an empty list.
        return iRemoteService?.supportedLanguages.orEmpty()
    }

    override fun getJAWSServiceVersion(): Int {
        // Cached at connect time and not refreshed; 0 before the first successful connection.
        return serviceSDK
    }

    @Deprecated("Use say", ReplaceWith(expression = "say(message, params"))
    override fun speak(message: CharSequence, speakTypes: Session.SpeakTypes): Int {
        JAWSSDKLog.i(TAG,
            "Initiating speech with speakType, is iRemoteService available? ${iRemoteService != null}")
        return iRemoteService?.say(message, speakTypes.name)
            ?: -1
    }

    protected fun isMethodSupported(supportedVersion: Int): Boolean {
        // For example, with serviceSDK 8 pauseSession (needs 8) goes ahead, while speak with
        // parameters (needs 9) returns 9 without a remote call.
        return getJAWSServiceVersion() >= supportedVersion
    }

    internal fun setTestIJAWSAidlInterface(testRemoteService: IJAWSAidlInterface) {
        // Sets the proxy without binding; connected and serviceSDK stay unchanged, so gated
        // methods still depend on serviceSDK, which is a public var.
        this.iRemoteService = testRemoteService
    }

    override fun startSession(): Int {
        JAWSSDKLog.i(TAG,
            "Initiating session start, is iRemoteService available? ${iRemoteService != null}")
        // Three outcomes: 9 when the service version is below 4, -1 with no service, otherwise the
        // service's own result.
        return if (isMethodSupported(4)) {
            iRemoteService?.startSession() ?: -1
        } else 9
    }

    override fun stopSession(): Int {
        JAWSSDKLog.i(TAG, "Initiating session stop, is iRemoteService available${iRemoteService != null}")
        return if (isMethodSupported(4)) {
            (iRemoteService?.stopSession() ?: -1).also {
                if (it == 0) {
                    jawsKioskPauseListeners = null
                }
            }
        } else 9
    }

    override fun terminateSession(): Int {
        JAWSSDKLog.i(TAG, "Initiating session termination, is iRemoteService available${iRemoteService != null}")
        return if (isMethodSupported(4)) {
            (iRemoteService?.terminateSession() ?: -1).also {
                if (it == 0) {
                    jawsKioskPauseListeners = null
                }
            }
        } else 9
    }

    override fun getJAWSMinServiceVersion(): Int {
        return serviceSDKMinSupportVersion
    }

    override fun setPrivacyScreen(enable: Boolean): Int {
        JAWSSDKLog.i(TAG,
            "Setting privacy screen to $enable. Is iRemoteService available? ${iRemoteService != null}")
        // Needs service version 6; the boolean is passed straight through.
        return if (isMethodSupported(6)) {
            iRemoteService?.setPrivacyScreen(enable) ?: -1
        } else 9
    }

    override fun getPrivacyScreenStatus(): Int {
        JAWSSDKLog.i(TAG,
            "Retrieving privacy screen status. Is iRemoteService available? ${iRemoteService != null}")
        return if (isMethodSupported(6)) {
            // Reads the privacyScreenStatus property of the proxy, which needs service version 6.
            iRemoteService?.privacyScreenStatus ?: -1
        } else 9
    }

    override fun pauseSession(listener: JAWSExternalAudioDeviceListener?): Int {
        JAWSSDKLog.i(TAG, "Initiating session pause. Is iRemoteService available? ${iRemoteService != null}")
        return if (isMethodSupported(8)) {
            // Stored before the remote call and kept even if the call fails or no service is
            // connected; the next pauseSession replaces it.
            jawsKioskPauseListeners = listener
            iRemoteService?.pauseJAWSSession(iJAWSPauseListener)
                ?: -1
        } else 9
    }

    override fun resumeSession(): Int {
        JAWSSDKLog.i(TAG, "Initiating session resume, is iRemoteService available${iRemoteService != null}")
        return if (isMethodSupported(8)) {
            (iRemoteService?.resumeJAWSSession() ?: -1).also {
                if (it == 0) {
                    jawsKioskPauseListeners = null
                }
            }
        } else 9
    }

    override fun speak(message: CharSequence, speechParamsList: List<JAWSSpeechParams>): Int {
        JAWSSDKLog.i(TAG,
            "Initiating speech with parameters. Is iRemoteService available? ${iRemoteService != null}")
        return if (isMethodSupported(9)) {
            // The parameter list is serialized to a string by
            // JAWSSpeechParams.CREATOR.listToString before the call, which needs service version
            // 9.
            iRemoteService?.sayText(
                message,
                JAWSSpeechParams.CREATOR.listToString(speechParamsList)
            ) ?: -1
        } else 9
    }


    override fun onBindingDied(name: ComponentName?) {
        // Only logs and delegates to the default implementation; iRemoteService and connected are
        // left as they are.
        JAWSSDKLog.e(TAG, "Binding to service died. Is iRemoteService available? ${iRemoteService != null}")
        super.onBindingDied(name)
    }

    override fun onNullBinding(name: ComponentName?) {
        // The platform calls this instead of onServiceConnected when the service's onBind returns
        // null, so connected stays false here.
        JAWSSDKLog.e(TAG, "Binding to a null service. Is iRemoteService available? ${iRemoteService != null}")
        super.onNullBinding(name)

    }

    /**
     * Checks in order: version 11, connection, null answer, JSON parse, status, empty list, and
     * answers synchronously on the calling thread. For example {"status":3} yields onFailure(3); a
     * missing "status" key makes getInt throw JSONException, reported as INTERNAL_ERROR.
     */
    override fun getSettingsHistory(limit: Int, resultListener: Result<List<SettingsHistoryData>>): Unit {
        JAWSSDKLog.i(TAG, "Get JAWS Settings History List")
        if (isMethodSupported(11)) {
            if(iRemoteService != null){
                val jawsSettingsHistoryList = iRemoteService?.getJAWSSettings(limit)
                if (jawsSettingsHistoryList != null) {
                    try{
                        val jsonObject = JSONObject(jawsSettingsHistoryList)
                        val status = jsonObject.getInt("status")
                        if(status != 0){
                            resultListener.onFailure(status)
                        } else {
                            val allHistoryList = SettingsHistoryDataList().getSettingsHistoryDataList(jsonObject)
                            // A status of 0 with no entries is reported as NO_DATA rather than as
                            // an empty success.
                            if(allHistoryList.isNotEmpty()) {
                                JAWSSDKLog.i(TAG, "JAWS Settings History list count", null, allHistoryList.size)
                                resultListener.onSuccess(allHistoryList)
                            } else {
                                JAWSSDKLog.i(TAG, "JAWS Settings History list count", null, 0)
                                resultListener.onFailure(JAWSResult.NO_DATA)
                            }
                        }
                    }catch (exception: JSONException){
                        JAWSSDKLog.e(TAG, "JSON exception occurred while parsing the json of settings history list",
                            exception, 500)
                        resultListener.onFailure(JAWSResult.INTERNAL_ERROR)
                    }
                } else {
                    JAWSSDKLog.i(TAG, "Get Settings history data is null", null, 6)
                    resultListener.onFailure(JAWSResult.NO_DATA)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else {
            JAWSSDKLog.i(TAG, "Get JAWS Settings History Failure method not supported", null, 9)
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }

    }

    override fun getDiagnosticsData(resultListener: Result<JSONObject>): Unit {
        JAWSSDKLog.i(TAG, "Get JAWS Diagnostic List")
        // Same checks as getSettingsHistory from version 12, except there is no empty check; on
        // status 0 the whole parsed object, status field included, goes to onSuccess.
        if (isMethodSupported(12)) {
            if(iRemoteService != null){
                val diagnosticList = iRemoteService?.diagnostics
                if (diagnosticList != null) {
                    try{
                        val jsonObject = JSONObject(diagnosticList)
                        val status = jsonObject.getInt("status")
                        if(status != 0){
                            resultListener.onFailure(status)
                        } else {
                            resultListener.onSuccess(jsonObject)
                        }
                    }catch (exception: JSONException){
                        JAWSSDKLog.e(TAG, "JSON exception occurred while parsing the json of diagnostic list",
                            exception, 500)
                        resultListener.onFailure(JAWSResult.INTERNAL_ERROR)
                    }
                } else {
                    JAWSSDKLog.i(TAG, "Get JAWS diagnostic list is null", null, 6)
                    resultListener.onFailure(JAWSResult.NO_DATA)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else {
            JAWSSDKLog.i(TAG, "Get JAWS Diagnostic List Failure method not supported", null, 9)
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }

    }

    override fun removeLanguageSettings(languageCode: String): Int {
        // Needs service version 14; the language code is passed on unchanged.
        return if (isMethodSupported(14)) {
            iRemoteService?.removeLanguageSettings(languageCode)
                ?: -1
        } else 9
    }

    override fun getInstalledLanguages(resultListener: Result<List<String>>) {
        JAWSSDKLog.i(TAG, "Get getInstalledLanguages")
        // A missing service and a null answer both end in onFailure(-1); there is no separate
        // SERVICE_NOT_CONNECTED case here.
        if (isMethodSupported(14)) {
            val installedLanguages = iRemoteService?.installedLanguages
            if(installedLanguages != null) {
                val iterator = installedLanguages.iterator()
                val locales = List(installedLanguages.size) {
                    val lang = iterator.next()
                    // Splits on underscores only, then converts to a BCP 47 tag; for example
                    // "en_US" becomes "en-US" and "fr" stays "fr".
                    val locale = lang.split("_").let {
                        when (it.size) {
                            1 -> Locale(it[0])
                            2 -> Locale(it[0], it[1])
                            else -> Locale(it[0], it[1], it[2])
                        }
                    }
                    locale.toLanguageTag()
                }
                resultListener.onSuccess(locales)
            } else {
                resultListener.onFailure(-1)
            }
        } else {
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }
    }

    override fun registerUserInactivityListener(timeOut: Long, unit: TimeUnit, resultListener: JAWSKioskUserInactivityListener): Int {
        JAWSSDKLog.i(TAG, "registerUserInactivityListener with $timeOut and $unit as unit")
        // Needs service version 15; the timeout is converted by
        // JAWSTimeUnitConverter.toMilliseconds before the call.
        return if (isMethodSupported(15)) {
            iRemoteService?.let {
                val error = it.registerUserInactivityListener(JAWSTimeUnitConverter.toMilliseconds(timeOut, unit), iJAWSUserInactivityListener)
                // The client listener is stored only on 0; on any other result the previous
                // listener remains in place.
                if (error == 0) jawsKioskUserInActivityListener = resultListener
                error
            } ?: -1
        } else 9
    }

    override fun unRegisterUserInactivityListener() : Int {
        JAWSSDKLog.i(TAG, "unRegisterUserInactivityListener")
        return if (isMethodSupported(15)) {
            // Does not clear the local listener; that happens when the service calls onUnRegister
            // on iJAWSUserInactivityListener.
            iRemoteService?.unRegisterUserInactivityListener()
                ?: -1
        } else 9
    }

    override fun subscribeToUserAccessibilityInteractions(resultListener: JAWSKioskUserAccessibilityInteractionsListener): Int {
        JAWSSDKLog.i(TAG, "subscribeToUserAccessibilityInteractions")
        return if (isMethodSupported(17)) {
            // The previous listener is told it is being replaced even if it is the same object or
            // the remote call below fails.
            jawsKioskUserAccessibilityInteractionListener?.also {
                // Tell the previous listener that it is being replaced
                handler.post {
                    JAWSSDKLog.i(TAG, "Informing onUnSubscribe to listener while subscribe.")
                    it.onUnSubscribe()
                }
            }
            // Stored before the remote call; with no service the method returns -1 but the new
            // listener stays stored.
            jawsKioskUserAccessibilityInteractionListener = resultListener
            iRemoteService?.subscribeToUserAccessibilityInteractions(iJAWSKioskAccessibilityInteractionsListener)
                ?: -1
        } else 9
    }

    override fun unSubscribeFromAccessibilityInteractions(): Int {
        JAWSSDKLog.i(TAG, "unSubscribeFromAccessibilityInteractions")
        return if (isMethodSupported(17)) {
            // The local listener is cleared only when the service answers with onUnSubscribe.
            iRemoteService?.unSubscribeFromAccessibilityInteractions()
                ?: -1
        } else 9
    }

    override fun setSessionConfigurationProvider(provider: SessionConfigurationProvider): Int {
        JAWSSDKLog.i(TAG, "setSessionConfigurationProvider")
        return if (isMethodSupported(19)) {
            // A new stub is built on every call and stored before registration, so the service
            // always gets the latest provider.
            sessionConfigFetchers = createISessionConfigFetchers(provider)
            iRemoteService?.registerSessionConfigFetchers(sessionConfigFetchers)
                ?: -1
        } else 9
    }

    override fun removeSessionConfigurationProvider(): Int {
        JAWSSDKLog.i(TAG, "removeSessionConfigurationProvider")
        return if (isMethodSupported(19)) {
            // The local reference is dropped before the remote unregister, whatever that call
            // returns.
            sessionConfigFetchers?.also { sessionConfigFetchers = null }
            iRemoteService?.unRegisterSessionConfigFetchers() ?: -1
        } else 9
    }

    /**
     * Wraps the provider in a binder stub; calls reach the provider on the main thread while the
     * binder thread waits for the answer.
     */
    private fun createISessionConfigFetchers(provider: SessionConfigurationProvider): ISessionConfigFetchers {
        return object : ISessionConfigFetchers.Stub() {
            override fun getSessionLanguage(currentLanguage: String?): String {
                // A null currentLanguage becomes "" both for the provider and as the fallback if
                // waiting fails.
                var sessionLanguage = currentLanguage ?: ""
                // NOTE: Call the provider's method on the UI (main) thread and get the result from there.
                val future = CompletableFuture<String>()
                handler.post {
                    future.complete(provider.getSessionLanguage(currentLanguage ?: ""))
                }
                try {
                    // NOTE: Must block the current thread until we get the result from the main thread
                    sessionLanguage = future.get()
                } catch (e: Exception) {
                    JAWSSDKLog.e(TAG, "Exception occurred while waiting for the session language", e)
                }
                JAWSSDKLog.i(TAG, "Changing language received languageCode to $sessionLanguage from $currentLanguage")
                // Normalized like changeLanguage; for example a provider answer of "pt-BR" is
                // returned to the service as "pt_BR".
                val locale = sessionLanguage.replace("-", "_").split("_").let { parts ->
                    when (parts.size) {
                        1 -> Locale(parts[0])
                        2 -> Locale(parts[0], parts[1])
                        else -> Locale(parts[0], parts[1], parts[2])
                    }
                }

                JAWSSDKLog.i(TAG, "Changing language to $locale")
                JAWSSDKLog.i(TAG, "Changing language, is iRemoteService available${iRemoteService != null}")
                return locale.toString()
            }

            override fun onProviderRemoved(reason: String?) {
                // The reason is only logged; the provider is told on the main thread, and
                // sessionConfigFetchers is not cleared here.
                JAWSSDKLog.i(TAG, "Changing language to $reason")
                handler.post {
                    provider.onProviderRemoved()
                }
            }
        }
    }

    override fun changeSettingsByListener(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode,
        paramList: List<JAWSSpeechParams>) {
        // The version 19 gate comes before staging, so an unsupported service never has a stream
        // opened; that failure is reported synchronously.
        if (isMethodSupported(19)) {
            stageSettingsStream(mode) { applicationContext.contentResolver.openInputStream(uri) }
            JAWSSDKLog.i(TAG,
                "Initiating applySetting process. Is iRemoteService available? ${iRemoteService != null}")
            iRemoteService?.let { remoteService ->
                applySettingListener = resultListener
                JAWSSDKLog.i(TAG, "Apply settings to the JAWS Preference Service.")
                // Like applySettingWithListener, but also sends the speech parameters as a string
                // from JAWSSpeechParams.CREATOR.listToString.
                remoteService.applySettingWithListenerParams(mode.name,
                    iApplySettingsListener,
                    JAWSSpeechParams.CREATOR.listToString(paramList))
            }
        } else {
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }
    }

    override fun changeSettingsByListener(
        file: File,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode,
        paramList: List<JAWSSpeechParams>) {
        // File variant of the gated pull import with speech parameters; it follows the URI version
        // above.
        if (isMethodSupported(19)) {
            stageSettingsStream(mode) { FileInputStream(file) }
            JAWSSDKLog.i(TAG,
                "Initiating applySetting process. Is iRemoteService available? ${iRemoteService != null}")
            iRemoteService?.let { remoteService ->
                applySettingListener = resultListener
                JAWSSDKLog.i(TAG, "Apply settings to the JAWS Preference Service.")
                remoteService.applySettingWithListenerParams(mode.name,
                    iApplySettingsListener,
                    JAWSSpeechParams.CREATOR.listToString(paramList))
            }
        } else {
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }
    }

    override fun getInstalledVoices(languageCode: String, resultListener: Result<List<VoiceData>>) {
        if (isMethodSupported(20)) {
            if(iRemoteService != null){
                // Dashes become underscores, so "en-US" is sent as "en_US"; the answer is a JSON
                // string with an integer "status".
                val installedVoices = iRemoteService?.getInstalledVoices(languageCode.replace("-", "_"))
                if (installedVoices == null) {
                    JAWSSDKLog.i(TAG, "Get installed voices data is null", null, 6)
                    resultListener.onFailure(JAWSResult.NO_DATA)
                    return
                }
                try{
                    val jsonObject = JSONObject(installedVoices)
                    val status = jsonObject.getInt("status")
                    if(status != 0){
                        resultListener.onFailure(status)
                    } else {
                        // On status 0 the object is turned into VoiceData items by
                        // VoiceDataJsonConverter.voiceDataListFromJson.
                        resultListener.onSuccess(VoiceDataJsonConverter.voiceDataListFromJson(jsonObject))
                    }
                }catch (exception: JSONException){
                    JAWSSDKLog.e(TAG, "JSON exception occurred while parsing the json of Installed Voices list",
                        exception, 500)
                    resultListener.onFailure(JAWSResult.INTERNAL_ERROR)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
    }

    override fun uninstallVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        if (isMethodSupported(20)) {
            // Copied to a local val so the null check smart-casts it; a mutable property cannot be
            // smart-cast.
            val remoteService = iRemoteService
            if(remoteService != null) {
                // The voice goes to the service as a JSON string; 0 means success and any other
                // value is passed to onFailure.
                val uninstallVoices = remoteService.uninstallVoices(voiceData.toJson().toString())
                if(uninstallVoices == 0){
                    resultListener.onSuccess(Unit)
                } else {
                    resultListener.onFailure(uninstallVoices)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
    }

    override fun setDefaultVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        if (isMethodSupported(20)) {
            val remoteService = iRemoteService
            if(remoteService != null){
                // Same pattern as uninstallVoice, with the voice's JSON string sent to
                // setDefaultVoice.
                val defaultVoiceResult =
                    remoteService.setDefaultVoice(voiceData.toJson().toString())
                if(defaultVoiceResult == 0){
                    resultListener.onSuccess(Unit)
                } else {
                    resultListener.onFailure(defaultVoiceResult)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
    }

    override fun setTutorVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        if (isMethodSupported(20)) {
            val remoteService = iRemoteService
            if(remoteService != null){
                // Same pattern again for the tutor voice; every result other than 0 becomes
                // onFailure with that value.
                val voice = remoteService.setTutorVoice(voiceData.toJson().toString())
                if(voice == 0){
                    resultListener.onSuccess(Unit)
                } else {
                    resultListener.onFailure(voice)
                }
            } else {
                JAWSSDKLog.i(TAG, "JAWS service is not connected", null, -1)
                resultListener.onFailure(JAWSResult.SERVICE_NOT_CONNECTED)
            }
        } else resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
    }

    override fun setDefaultLanguage(languageCode: String): Int {
        return if (isMethodSupported(20)) {
            // Needs service version 20; unlike changeLanguage, the code is passed through without
            // normalization.
            iRemoteService?.setDefaultLanguage(languageCode)
                ?: -1
        } else {
            9
        }
    }

    override fun setWelcomeMessage(welcomeMessageData: WelcomeMessageJsonData): Int {
        return if (isMethodSupported(21)) {
            // Needs service version 21; the message data is sent as the string form of its JSON.
            iRemoteService?.setWelcomeMessage(welcomeMessageData.toJson().toString())
                ?: -1
        } else {
            9
        }
    }

    override fun enableWelcomeMessage(enable: Boolean): Int {
        return if (isMethodSupported(21)) {
            // Needs service version 21; -1 means no connected service.
            iRemoteService?.enableWelcomeMessage(enable)
                ?: -1
        } else {
            9
        }
    }

}
