package com.zalsavel.android.auth

import android.app.Activity
import android.net.Uri
import com.zalsavel.android.core.data.result.Result

/** Opens the OAuth pages: in a custom tab when the browser offers one, else in the browser. */
interface AuthWebLauncher {
    /** Success(true) for a custom tab, Success(false) for a plain browser. */
    fun launchInBrowser(activity: Activity, uri: Uri, toolbarColor: Int): Result<Boolean, Throwable>

    /** Warms the browser up and hints that [uris] (the first most likely) will be opened. */
    fun prepare(vararg uris: Uri)

    /** Starts [OAuthActivity], which opens [uri] and receives the redirect for task [taskId]. */
    fun launchContainerActivity(activity: Activity, uri: Uri, taskId: String, toolbarColor: Int)
}
