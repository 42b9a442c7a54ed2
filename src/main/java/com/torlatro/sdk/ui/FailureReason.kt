package com.torlatro.sdk.ui

import android.os.Parcelable

/**
 * Why an action failed; carried in [TorlatroResult.Failed].
 */
public interface FailureReason : Parcelable
