/*
 * Opens a URI in a Chrome Custom Tab when Chrome's custom tabs service can be resolved, and
 * otherwise falls back to a plain ACTION_VIEW browser intent. Construction and prepare both bind
 * to Chrome's service through warmUp, then unbind once it connects; prepare also passes likely
 * URLs to mayLaunchUrl first. The weakly held connection field is shared state: each warmUp
 * overwrites it and a disconnect clears it.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection

import com.zalsavel.android.auth.log.Loggable
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.log.withStackTrace
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess

import java.lang.ref.WeakReference

class AuthWebLauncherImpl(
    override val logger: Logger,
    private val context: Context,
    private val isCustomTabsSupported: () -> Boolean = {
        val activityIntent = Intent(CUSTOM_TABS_SERVICE_ACTION)
        activityIntent.setPackage(CHROME_PACKAGE_NAME)
        try {
            // Counts as supported only if some service in Chrome's package answers the custom tabs
            // action; any package manager exception counts as unsupported.
            context.packageManager.queryIntentServices(activityIntent, 0).isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }
) : AuthWebLauncher, Loggable {
    override val logTag: String
        get() = "AuthWebLauncherImpl"

    // If get() returns null, the unbind calls below are skipped.
    internal var connection: WeakReference<CustomTabsServiceConnection>? = null

    // Warms the browser at construction and unbinds as soon as the service connects, so no binding
    // is kept.
    init {
        warmUp {
            connection?.get()?.let { unbindService(it) }
        }
    }

    private fun unbindService(connection: ServiceConnection) {
        // Unbinding a connection that is no longer bound throws IllegalArgumentException, which is
        // swallowed here like any other exception.
        try {
            context.unbindService(connection)
        } catch (e: Exception) {
            // Ignored
        }
    }

    private fun launchStandardBrowser(activity: Activity, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        activity.startActivity(intent)
    }

    internal fun warmUp(onWarmedUp: (CustomTabsClient?) -> Unit) {
        // When unsupported, onWarmedUp never runs, so prepare hints nothing and unbinds nothing.
        if (!isCustomTabsSupported()) {
            return
        }
        val serviceConnection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                client.warmup(0)
                // Points the field back at this connection, so the callback's unbind targets the
                // connection that just connected even if a later warmUp replaced the field.
                connection = WeakReference(this)
                onWarmedUp(client)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                connection?.clear()
                connection = null
            }
        }
        connection = WeakReference(serviceConnection)
        connection?.get()?.let {
            CustomTabsClient.bindCustomTabsService(context, CHROME_PACKAGE_NAME, it)
        }
    }

    internal fun launchCustomTab(activity: Activity, uri: Uri, color: Int): Result<Boolean, Throwable> {
        if (isCustomTabsSupported()) {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(color)
                        .setSecondaryToolbarColor(color)
                        .build()
                )
                .build()

            customTabsIntent.intent.data = uri
            // Pins the intent to Chrome, so another browser that handles the URI cannot take it.
            customTabsIntent.intent.setPackage(CHROME_PACKAGE_NAME)

            activity.startActivityForResult(customTabsIntent.intent, 1)
        } else {
            launchStandardBrowser(activity, uri)
            // False means the plain browser was used, and true means a custom tab was started.
            return asSuccess(false)
        }
        return asSuccess(true)
    }

    override fun launchInBrowser(
        activity: Activity,
        uri: Uri,
        toolbarColor: Int
    ): Result<Boolean, Throwable> {
        return try {
            info("Launching browser with URI $uri".withStackTrace())
            launchCustomTab(activity, uri, toolbarColor)
        } catch (e: Exception) {
            try {
                launchStandardBrowser(activity, uri)
                asSuccess(false)
            } catch (e: Exception) {
                asFailure(e)
            }
        }
    }

    override fun prepare(vararg uris: Uri) {
        warmUp { client ->
            if (uris.isNotEmpty()) {
                // The first URI is the main hint, and the rest go in as KEY_URL bundles. For
                // example, prepare(a, b, c) calls mayLaunchUrl(a, null, [b, c]), while prepare(a)
                // passes null.
                val bundles = if (uris.size > 1) {
                    uris.toList().subList(1, uris.size).map {
                        Bundle().apply { putParcelable(CustomTabsService.KEY_URL, it) }
                    }
                } else {
                    null
                }
                client?.newSession(null)?.mayLaunchUrl(uris.first(), null, bundles)
            }
            // Unbinds even when no URIs were given or the client is null.
            connection?.get()?.let { unbindService(it) }
        }
    }

    override fun launchContainerActivity(
        activity: Activity,
        uri: Uri,
        taskId: String,
        toolbarColor: Int
    ) {
        val intent: Intent = OAuthActivity.intent(activity, uri, toolbarColor, taskId)
        activity.startActivity(intent)
    }

    companion object {
        private const val CUSTOM_TABS_SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService"
        private const val CHROME_PACKAGE_NAME = "com.android.chrome"
    }
}
