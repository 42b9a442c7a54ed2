package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.Serializable

/**
 * The PAYLOAD of a user config answer; the SDK reads none of its keys.
 */
@Serializable
internal class UserConfigShadow
