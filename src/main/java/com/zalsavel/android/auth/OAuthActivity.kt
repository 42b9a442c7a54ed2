/*
 * Runs a browser-based OAuth step in its own task and then returns the user to the task that
 * started it. The activity is started with an auth URI, a toolbar colour, an auth task id and the
 * calling task's id. On its first resume it opens the URI through AuthWebLauncher, and it later
 * receives the redirect URI as intent data. Two flags, kept across recreation, decide in onResume
 * whether to launch the browser, wait, or treat the return as a cancel. A redirect is parsed and
 * passed to AuthManager.continueAuthTask, and each exit goes through finishFlow.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import com.zalsavel.android.auth.tasks.extractOAuthParamsOrNull
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.torlatro.internallibgenerator.R

internal class OAuthActivity : Activity() {

    private val authManager by ServiceLocatorDelegate(AuthManager::class.java)

    private val authWebLauncher by ServiceLocatorDelegate(AuthWebLauncher::class.java)

    /**
     * Set only by onActivityResult. Once it is true, a resume with no redirect data cancels the
     * auth task.
     */
    private var didReturnFromCustomTab = false

    /**
     * Null means the browser has not been launched yet, or onNewIntent reset the flag. Otherwise
     * it holds the Success value from launchInBrowser, and false with no data cancels the flow on
     * resume.
     */
    private var didLaunchInCustomTab: Boolean? = null

    /**
     * This is Int.MIN_VALUE when the extra is absent, and null only when there is no intent.
     */
    private val callingTaskId: Int?
        get() = intent?.getIntExtra(INTENT_KEY_CALLING_TASK_ID, Int.MIN_VALUE)

    private val activityManager
        get() = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.apply {
            // When the flag was null at save time, no key was written, so this restores false
            // rather than null and onResume will not launch again.
            didReturnFromCustomTab = getBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, false)
            didLaunchInCustomTab = getBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB, false)
        }

        hideCallingTaskFromRecents()

        // Data means the redirect itself started this activity. With neither data nor the launch
        // extras there is nothing to do.
        intent?.data?.apply {
            handleCallback(this)
        } ?: run {
            if (!hasRequiredExtras()) {
                finishFlow()
            }
        }
    }

    private fun hideCallingTaskFromRecents() {
        callingTask?.setExcludeFromRecents(true)
    }

    override fun onResume() {
        super.onResume()

        // If we haven't launched in CCT and we have the required extras, launch in CCT
        if (didLaunchInCustomTab == null && hasRequiredExtras()) {
            // hasRequiredExtras only checks that the key exists, so this throws if the value is
            // not a Uri.
            val uri = intent.getParcelableExtra<Uri>(INTENT_KEY_AUTH_URI) ?: throw IllegalArgumentException("""
                    Unexpected type for intent extra $INTENT_KEY_AUTH_URI, expected ${Uri::class.java.name}"
                """.trimIndent())
            val toolbarColor = intent.getIntExtra(INTENT_KEY_TOOLBAR_COLOR, Color.BLACK)

            // A Success stores whether the page opened in a custom tab. A Failure ends the flow.
            val result: Result<Boolean, Throwable> = authWebLauncher.launchInBrowser(this, uri, toolbarColor)
            if (result is Success) {
                didLaunchInCustomTab = result.value
            }
            if (result is Failure) {
                // We failed to launch a CCT, so end the flow.
                finishFlow()
            }
            // Returning here keeps the cancel check below from firing in the same resume that
            // launched the browser.
            return
        }

        // If the user didn't finish the auth flow then we want to cancel just as
        // if we intercepted the back button.
        if ((didReturnFromCustomTab || didLaunchInCustomTab == false) && intent.data == null
        ) {
            // The auth task is cancelled only if its id was supplied, but the flow finishes either
            // way.
            intent.getStringExtra(INTENT_KEY_AUTH_TASK_ID)?.let {
                authManager.cancelAuthTask(it)
            }
            finishFlow()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_RETURNED_FROM_CUSTOM_TAB, didReturnFromCustomTab)
        // A null flag is not written, which is why onCreate reads the default false.
        didLaunchInCustomTab?.also {
            outState.putBoolean(STATE_DID_LAUNCH_IN_CUSTOM_TAB, it)
        }
        super.onSaveInstanceState(outState)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, whatever the request code, marks the browser as closed.
        didReturnFromCustomTab = true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.data?.apply {
            // Copying the data onto the activity's intent makes onResume see intent.data as
            // non-null, so it does not cancel.
            this@OAuthActivity.intent.data = this
            handleCallback(this)
        } ?: run {
            // The new intent didn't have a uri, so if the intent has sufficient extras we should reset didLaunchInCustomTab flag
            // and force a transition into a CCT
            if (hasRequiredExtras()) {
                // Null makes the next onResume launch the browser again.
                didLaunchInCustomTab = null
            }
        }
    }

    private fun hasRequiredExtras(): Boolean = intent.hasExtra(INTENT_KEY_AUTH_URI) && intent.hasExtra(INTENT_KEY_TOOLBAR_COLOR)

    override fun onBackPressed() = finishFlow()

    private fun handleCallback(uri: Uri) {
        bringCallingTaskToFront()
        setContentView(R.layout.activity_oauth)

        // Show a spinner while calling the token endpoint
        findViewById<View>(R.id.spinner).visibility = View.VISIBLE

        // Unparseable redirect data ends the flow at once. Otherwise the flow ends when the auth
        // task reports its result.
        uri.extractOAuthParamsOrNull()?.let {
            authManager.continueAuthTask(it).registerResultListener {
                finishFlow()
            }
        } ?: run {
            finishFlow()
        }
    }

    private fun finishFlow() {
        // This task is removed first, and then the calling task is moved forward.
        finishAndRemoveTask()
        bringCallingTaskToFront()
    }

    private val callingTask: ActivityManager.AppTask?
        get() = activityManager?.appTasks?.firstOrNull { getIdCompat(it.taskInfo) == callingTaskId }

    private fun bringCallingTaskToFront() {
        // The first entry of appTasks is taken as the task currently in front.
        val foregroundTaskId = activityManager?.appTasks?.firstOrNull()?.taskInfo?.let {
            getIdCompat(it)
        }

        // When the calling task is already the first app task, only show it in recents again.
        if (foregroundTaskId == callingTaskId) {
            // In this case only the recents exclusion set in onCreate is undone, and moveToFront
            // is skipped.
            callingTask?.setExcludeFromRecents(false)
            return
        }

        callingTask?.apply {
            setExcludeFromRecents(false)
            moveToFront()
        }
    }

    @Suppress("DEPRECATION")
    private fun getIdCompat(taskInfo: ActivityManager.RecentTaskInfo): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            taskInfo.taskId
        } else {
            taskInfo.id
        }

    companion object {
        private const val STATE_RETURNED_FROM_CUSTOM_TAB = "STATE_RETURNED_FROM_CUSTOM_TAB"
        private const val STATE_DID_LAUNCH_IN_CUSTOM_TAB = "STATE_DID_LAUNCH_IN_CUSTOM_TAB"

        internal const val INTENT_KEY_CALLING_TASK_ID = "INTENT_KEY_CALLING_TASK_ID"
        internal const val INTENT_KEY_AUTH_TASK_ID = "INTENT_KEY_AUTH_TASK_ID"
        internal const val INTENT_KEY_AUTH_URI = "INTENT_KEY_AUTH_URI"
        internal const val INTENT_KEY_TOOLBAR_COLOR = "INTENT_KEY_TOOLBAR_COLOR"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this activity. The taskId of -1
         * is used when there is no calling task.
         */
        internal fun intent(
            context: Context,
            uri: Uri,
            toolbarColor: Int,
            authTaskId: String,
            taskId: Int = -1
        ) = Intent(context, OAuthActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(INTENT_KEY_CALLING_TASK_ID, taskId)
            .putExtra(INTENT_KEY_AUTH_TASK_ID, authTaskId)
            .putExtra(INTENT_KEY_AUTH_URI, uri)
            .putExtra(INTENT_KEY_TOOLBAR_COLOR, toolbarColor)

        internal fun intent(
            activity: Activity,
            uri: Uri,
            toolbarColor: Int,
            authTaskId: String
        ) = intent(activity, uri, toolbarColor, authTaskId, activity.taskId)
    }
}
