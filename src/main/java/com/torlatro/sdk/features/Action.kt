package com.torlatro.sdk.features

import android.os.Parcelable

/**
 * An action run by the feature with [featureId], carried to its activity in an intent.
 */
public interface Action : Parcelable {
    public val featureId: String
}

public interface Payment : Action

public interface Refund : Action

public interface Transaction : Action

public interface Information : Action
