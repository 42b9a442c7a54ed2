package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State

/** The signed-in merchant's configuration, as the card reader feature follows it. */
internal class MerchantConfig(val userConfigState: State<UserConfig>)
