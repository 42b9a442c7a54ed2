/*
 * Tests how the auth launcher opens an authorization URL in a browser, with Robolectric shadows in
 * place of real apps and services. launch builds a fresh activity, makes the custom tabs service
 * unbindable, and creates the launcher with a lambda that returns the given flag. It returns both
 * the launch result and the intent the activity started. The second test instead lets the service
 * bind, so it can check that the bindings made by the constructor and by prepare are all released
 * once the main looper has run.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Binder
import android.os.Looper
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.core.data.result.Success
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthWebLauncherTest {

    private val uri = Uri.parse("http://127.0.0.1/auth/authorize?client_id=c")

    private fun launch(customTabs: Boolean): Pair<Success<Boolean>, Intent> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No custom tabs service runs here: the warm-up's bind is refused.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        // The lambda returns the flag given to launch. The first test shows true giving a custom
        // tab intent aimed at one fixed browser package, and false giving a plain ACTION_VIEW.
        val launcher = AuthWebLauncherImpl(LogcatLogger(), RuntimeEnvironment.getApplication()) { customTabs }
        val result = launcher.launchInBrowser(activity, uri, Color.BLUE) as Success<Boolean>
        // Each launch builds its own activity, so the intent read here can only come from this
        // launch.
        return result to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun customTabOpensInTheCheckedBrowserElsePlainView() {
        val (tab, tabIntent) = launch(customTabs = true)
        assertEquals(true, tab.value)
        assertEquals(uri, tabIntent.data)
        assertEquals("com.android.chrome", tabIntent.`package`)

        val (plain, plainIntent) = launch(customTabs = false)
        assertEquals(false, plain.value)
        assertEquals(Intent.ACTION_VIEW, plainIntent.action)
        assertEquals(uri, plainIntent.data)
    }

    @Test
    fun warmUpAndPrepareEachReleaseTheirBinding() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
            ComponentName("com.android.chrome", "CustomTabsService"), Binder()
        )
        // prepare binds again before the constructor's warm-up binding has connected.
        AuthWebLauncherImpl(LogcatLogger(), app) { true }.prepare(uri)
        // Idling runs the binding callbacks queued on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
