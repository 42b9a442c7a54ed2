package com.torlatro.sdk.ui

import android.content.Intent
import android.os.Parcelable

/**
 * The outcome of an action, put in the result intent under [EXTRA_RESULT].
 */
public interface TorlatroResult : Parcelable {

    public interface Completed<T> : TorlatroResult {
        public val payload: T
    }

    public interface Cancelled : TorlatroResult

    public interface Failed : TorlatroResult {
        public val reason: FailureReason
    }

    public companion object {
        public const val EXTRA_RESULT: String = "com.torlatro.sdk.ui.EXTRA_RESULT"
    }
}

/**
 * The result an SDK activity returned in [intent], or null when it holds none.
 */
@Suppress("DEPRECATION")
public fun torlatroResult(intent: Intent): TorlatroResult? =
    intent.getParcelableExtra(TorlatroResult.EXTRA_RESULT)

public fun Intent.putTorlatroResult(result: TorlatroResult): Intent =
    putExtra(TorlatroResult.EXTRA_RESULT, result)
