package com.torlatro.sdk.core.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.State

/**
 * The signed-in merchant, followed from the SDK's user config state; every value is null while no
 * merchant is signed in.
 */
internal class UserModule(userConfigState: State<UserConfig?>) {

    @Volatile
    private var userInfo: UserInfo? = null

    init {
        userConfigState.addObserver { userInfo = it?.userInfo }
    }

    val userID: String?
        get() = userInfo?.userUUID

    /** The organization the QR backend onboards is the merchant's account. */
    val organizationUUID: String?
        get() = userInfo?.userUUID

    val countryId: CountryId?
        get() = userInfo?.countryId

    val currency: CurrencyId?
        get() = userInfo?.currencyId
}
