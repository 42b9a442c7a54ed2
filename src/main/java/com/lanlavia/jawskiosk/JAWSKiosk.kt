package com.lanlavia.jawskiosk

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.lanlavia.jawskiosk.admin.Admin
import com.lanlavia.jawskiosk.admin.AdminImpl
import com.lanlavia.jawskiosk.session.Session
import com.lanlavia.jawskiosk.session.SessionImpl
import com.lanlavia.jawskiosk.utils.AccessibilityServiceCompatUtils
import com.lanlavia.jawskiosk.utils.BaseClient
import com.lanlavia.jawskiosk.utils.JAWSServiceConnector

/**
 * This class provides the functionality to initialize and manage the JAWS Kiosk SDK.
 */
public object JAWSKiosk {
    private const val TAG = "JAWSKiosk"

    /** A connector object that provides communication between the SDK and the JAWS Kiosk service. */
    private val jawsServiceConnector: ServiceConnector = JAWSServiceConnector()

    /** The application context, which is used to access resources and services for the host application. */
    private var applicationContext: Context? = null

    /** An instance of Kiosk Admin client, which provides methods for accessing and modifying the Kiosk Admin settings. */
    private val adminClient: Admin = AdminImpl(jawsServiceConnector)

    /** An instance of Kiosk Session client, which provides methods for starting and stopping the Kiosk session. */
    private val sessionClient: Session = SessionImpl(jawsServiceConnector)

    /** An internal connection callback, which is used to communicate connection events between the SDK and the JAWS Kiosk service. */
    private var internalConnectionCallBack: ServiceConnector.ServiceCallbacks? = null

    /**
     * Returns a boolean flag indicating whether JAWS Kiosk SDK is initialized.
     *
     * @return a boolean value indicating whether JAWS Kiosk SDK is initialized.
     */
    public var isInitialized: Boolean = false
        /**
         * Copies the flag to both clients. The casts throw ClassCastException if either client
         * does not extend BaseClient.
         */
        private set(value) {
            field = value
            (adminClient as BaseClient).setInitialized(value)
            (sessionClient as BaseClient).setInitialized(value)
        }

    /**
     * Checks whether a specific method is supported by the JAWS Kiosk service based on the version.
     *
     * @param requiredVersion The minimum required version of the JAWS Kiosk service to support the method.
     * @return A boolean indicating whether the method is supported by the JAWS Kiosk service.
     */
    private fun isMethodSupported(requiredVersion: Int): Boolean {
        // True when the connected service version is at least requiredVersion, e.g. a service at
        // 22 supports a method requiring 20.
        return (jawsServiceConnector.getJAWSServiceVersion() >= requiredVersion)
    }

    /**
     * Initializes the JAWS Kiosk SDK.
     *
     * @param applicationContext The application context, which is used to immediately connect to JAWS Kiosk.
     * @param jawsKioskCallback The JAWS Kiosk callback.
     */
    @JvmStatic
    public fun initialize(applicationContext: Context, jawsKioskCallback: JAWSKioskCallback? = null) {
        // Stored even when JAWS Kiosk is missing, so destroy() can still disconnect through it.
        this.applicationContext = applicationContext
        if (isJAWSKioskInstalled(applicationContext)) {
            // Registered before connecting so the connection result reaches this wrapper and,
            // through it, the app callback.
            internalConnectionCallBack = InternalConnectionCallBack(jawsKioskCallback)
            jawsServiceConnector.setJAWSKioskCallback(internalConnectionCallBack)
            // Set as the connection is requested, not on onServiceConnected, so getAdmin() and
            // getSession() stop throwing before the service is bound; set first, so a bind that
            // fails at once (onUnableToConnect -> destroy) leaves it false.
            isInitialized = true
            jawsServiceConnector.connectToRemoteService(applicationContext)
        } else {
            // No connection is attempted, and isInitialized keeps its previous value.
            jawsKioskCallback?.onUnableToConnect(JAWSResult.JAWS_KIOSK_NOT_FOUND)
        }
    }

    /**
     * Event for when the JAWS Kiosk Accessibility service is connected or disconnected.
     */
    public class InternalConnectionCallBack(private val jawsKioskCallback: JAWSKioskCallback? = null) : ServiceConnector.ServiceCallbacks {
        override fun onServiceConnected() {
            JAWSSDKLog.v(TAG, "onServiceConnected")
            jawsKioskCallback?.onServiceConnected()
        }

        override fun onServiceDisconnected() {
            JAWSSDKLog.v(TAG, "onServiceDisconnected")
            jawsKioskCallback?.onServiceDisconnected()
            // Any disconnect tears the SDK down; the app must call initialize again to reconnect.
            destroy()
        }

        override fun onUnableToConnect(@JAWSConnectionErrors error: Int) {
            JAWSSDKLog.v(TAG, "onUnableToConnect : $error")
            jawsKioskCallback?.onUnableToConnect(error)
            // A failed connection also tears the SDK down, so clients reject calls until
            // initialize succeeds.
            destroy()
        }

        override fun onDestroy() {
            JAWSSDKLog.v(TAG, "onDestroy")
            jawsKioskCallback?.onDestroy()
        }
    }

    /**
     * Checks whether the JAWS Kiosk accessibility service is installed on the device.
     *
     * @param applicationContext The application context.
     *
     * @return A boolean indicating whether the JAWS Kiosk accessibility service is installed on the device.
     */
    @JvmStatic
    public fun isJAWSKioskInstalled(applicationContext: Context): Boolean {
        return isPackageInstalled(applicationContext, "com.lanlavia.jawskiosk")
    }

    /**
     * Destroys the JAWS Kiosk SDK object and releases any resources it holds.
     * This method should be called when the application is finished using the JAWS Kiosk SDK.
     */
    @JvmStatic
    public fun destroy() {
        // Cleared first so both clients reject calls before the app hears onDestroy.
        isInitialized = false
        // Detached before disconnecting, because onServiceDisconnected calls destroy() and an
        // attached callback could re-enter here.
        jawsServiceConnector.setJAWSKioskCallback(null)
        applicationContext?.let { jawsServiceConnector.disconnectToRemoteService(it) }
        // Reports onDestroy to the app only while a wrapper exists, i.e. after a successful
        // initialize.
        internalConnectionCallBack?.onDestroy()
        // Nulled so a second destroy() does not send onDestroy again.
        internalConnectionCallBack = null
    }

    /**
     * Checks whether JAWS Kiosk accessibility service is enabled in system Accessibility settings.
     *
     * @param context The application context.
     * @return a boolean value indicating whether JAWS Kiosk accessibility service is enabled or not.
     */
    @JvmStatic
    public fun isJAWSKioskEnabled(context: Context): Boolean {
        // Component is given as "package/service class", the form used by the system list of
        // enabled accessibility services.
        return AccessibilityServiceCompatUtils.isAccessibilityServiceEnabled(
            context, "com.lanlavia.jawskiosk/com.lanlavia.jawstalkback.accessibility.talkback.JawsTalkBackService"
        )
    }

    /**
     * Returns the JAWS Kiosk admin client instance for managing the JAWS Kiosk admin specific operations.
     * @return The [Admin] instance managing the JAWS Kiosk admin specific operations.
     * @throws IllegalStateException in case JAWS Kiosk SDK is not initialized.
     */
    public fun getAdmin(): Admin {
        checkInitialized()
        return adminClient
    }

    /**
     * Returns the JAWS Kiosk session client instance for managing JAWS Kiosk session specific operations.
     * @return The [Session] instance managing the JAWS Kiosk session specific operations.
     * @throws IllegalStateException in case JAWS Kiosk SDK is not initialized.
     */
    public fun getSession(): Session {
        checkInitialized()
        return sessionClient
    }

    private fun checkInitialized() {
        // Thrown for calls before initialize, after destroy, or after any disconnect or failed
        // connection.
        if (!isInitialized) throw IllegalStateException("JAWS Kiosk SDK is not initialized. Please call JAWSKiosk.initialize(applicationContext) before using JAWS Kiosk SDK")
    }

    /**
     * Checks if a package is installed on the device.
     *
     * @param context the application context
     * @param packageName the name of the package to check
     * @return true if the package is installed, false otherwise
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Flag 0 requests no extra info; only existence matters, so NameNotFoundException
            // means not installed.
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.v(TAG, "error finding JAWS for Kiosk $e")
            false
        }
    }

    /**
     * Returns the version information of the JAWS Kiosk SDK.
     *
     * @return A [SDKVersionInfo] object containing the SDK version and the current and minimum supported service versions.
     */
    @JvmStatic
    public fun getSDKVersionInfo(): SDKVersionInfo {
        // SDK version is the compile-time constant; both service versions come from the connector.
        return SDKVersionInfo(Constants.SDK_SUPPORTS_VERSION, jawsServiceConnector.getJAWSServiceVersion(), jawsServiceConnector.getJAWSMinServiceVersion())
    }

    /**
     * Enables or disables the SDK's logging feature.
     * @param enable Set to true to enable logging, or false to disable logging.
     */
    public fun enableLogs(enable: Boolean) {
        // Affects every caller in the process, since JAWSSDKLog is a single object.
        JAWSSDKLog.enableLogs(enable)
    }
}
