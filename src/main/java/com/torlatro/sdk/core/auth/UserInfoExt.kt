package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.UserInfo

/** The merchant as the app sees it in [User.AuthState.LoggedIn]. */
internal fun UserInfo.toInfo(): User.Info =
    User.Info(userUUID, emailAddress, profileImageUrl?.let(::ProfileImageUrlImpl))
