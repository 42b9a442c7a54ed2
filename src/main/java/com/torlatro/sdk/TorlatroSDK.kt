package com.torlatro.sdk

import androidx.lifecycle.LiveData
import com.torlatro.sdk.core.auth.User

/**
 * The SDK's entry point: [configure] once at process start, then read [instance].
 */
public interface TorlatroSDK {

    /** The signed-in merchant's state, as the auth service reports it. */
    public val authState: LiveData<User.AuthState>

    public companion object {
        @JvmStatic
        public fun configure(configuration: Configuration) {
            TorlatroSDKImpl.configure(configuration)
        }

        public val isInitialized: Boolean
            get() = TorlatroSDKImpl.configuration != null

        /** Null until [configure] has run. */
        public val instance: TorlatroSDK?
            get() = if (isInitialized) TorlatroSDKImpl else null
    }
}
