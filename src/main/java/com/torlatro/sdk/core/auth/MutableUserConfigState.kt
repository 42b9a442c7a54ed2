/*
 * Turns the auth library's user-config and auth-state callbacks into a UserConfig state, plus
 * User.AuthState values pushed to publicApis. Observer and update calls go to an inner state that
 * starts at null. The constructor registers both listeners. config keeps the last user config so
 * that updateState can build LoggedIn info.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

internal class MutableUserConfigState(val auth: TorlatroAuth) : MutableState<UserConfig?>
{
    val delegate = MutableState.create<UserConfig?>(null)
    override fun addObserver(observer: StateObserver<UserConfig?>) { delegate.addObserver(observer) }
    override fun addObserver(observer: StateObserver<UserConfig?>, eventsLoop: EventsLoop) { delegate.addObserver(observer, eventsLoop) }
    override fun removeObserver(observer: StateObserver<UserConfig?>) { delegate.removeObserver(observer) }
    override fun update(action: (UserConfig?) -> UserConfig?): Boolean { return delegate.update(action) }

    var config: UserConfig? = null

    init
    {
        auth.registerUserConfigUpdateListener { updateConfig(it) }
        auth.registerAuthStateUpdateListener { updateState(it) }
    }

    /**
     * A null config means logged out. Otherwise the user info becomes a LoggedIn state, which
     * replaces whatever updateState last derived.
     */
    fun updateConfig(userConfig: UserConfig?)
    {
        config = userConfig
        delegate.update { userConfig }
        val authState = if (userConfig == null)
        {
            User.AuthState.LoggedOut
        }
        else
        {
            User.AuthState.LoggedIn(userConfig.userInfo.toInfo())
        }
        // Entries that already hold this state are skipped, so repeating a state posts nothing.
        publicApis
            .filter { it.value != authState }
            .forEach { it.postValue(authState) }
    }

    fun updateState(authState: AuthState)
    {
        val newState = when (authState)
        {
            AuthState.INITIALIZING ->
                User.AuthState.Initial
            AuthState.LOGGED_OUT, AuthState.LOGGING_OUT ->
                User.AuthState.LoggedOut
            // If LOGGED_IN arrives before any config, the state is LoggingIn. A later non-null
            // updateConfig then posts LoggedIn.
            AuthState.LOGGED_IN ->
                config?.userInfo
                    ?.toInfo()
                    ?.let { User.AuthState.LoggedIn(it) }
                    ?: User.AuthState.LoggingIn
            AuthState.LOGGING_IN ->
                User.AuthState.LoggingIn
        }
        publicApis
            .filter { it.value != newState }
            .forEach { it.postValue(newState) }
    }
}
