package com.torlatro.sdk.features

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.TorlatroSDKImpl

/**
 * Builds the intents that start a feature's activity for an action; the activity answers with a
 * [com.torlatro.sdk.ui.TorlatroResult] in the result intent.
 */
public object ActionUtils {
    public const val EXTRA_ACTION: String = "com.torlatro.sdk.features.EXTRA_ACTION"

    /** Refund amount meaning the whole paid amount. */
    public const val FULL_REFUND: Long = -1L

    @JvmStatic
    public fun charge(payment: Payment, context: Context): Intent = intent(payment, context)

    @JvmStatic
    public fun refund(refund: Refund, context: Context): Intent = intent(refund, context)

    @JvmStatic
    public fun retrieve(transaction: Transaction, context: Context): Intent = intent(transaction, context)

    @JvmStatic
    public fun show(information: Information, context: Context): Intent = intent(information, context)

    private fun intent(action: Action, context: Context): Intent =
        Intent(context, TorlatroSDKImpl.feature(action.featureId).activity)
            .putExtra(EXTRA_ACTION, action)
}
