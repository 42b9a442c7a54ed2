package com.zalsavel.android.auth

import android.app.Activity
import android.graphics.Color

/** Scopes and extra authorize-URL query parameters of a browser sign-in. */
open class BrowserAuthTaskSpec(
    val scopes: Array<String> = emptyArray(),
    val queryParams: Map<String, String> = emptyMap()
)

/** A browser sign-in started from [activity]; the browser's toolbar takes [toolbarColor]. */
abstract class ActivityAuthTaskSpec(
    val activity: Activity,
    scopes: Array<String>,
    queryParams: Map<String, String>,
    val toolbarColor: Int
) : BrowserAuthTaskSpec(scopes, queryParams)

/** Confirms the signed-in user in the browser. */
class VerifySpec(
    activity: Activity,
    scopes: Array<String> = emptyArray(),
    queryParams: Map<String, String> = emptyMap(),
    toolbarColor: Int = Color.BLACK
) : ActivityAuthTaskSpec(activity, scopes, queryParams, toolbarColor)

/** How [TorlatroAuth.login] signs in: in the browser, or from a refresh token alone. */
sealed interface LoginSpec

class BrowserLoginSpec(
    activity: Activity,
    scopes: Array<String> = emptyArray(),
    queryParams: Map<String, String> = emptyMap(),
    toolbarColor: Int = Color.BLACK
) : ActivityAuthTaskSpec(activity, scopes, queryParams, toolbarColor), LoginSpec

class TokenLoginSpec(val refreshToken: String) : LoginSpec
