package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.putTorlatroResult

/**
 * Runs a [CardReaderAction] started through [ActionUtils]; until a reader is attached it asks for
 * one, and cancelling answers with the action's Canceled result.
 */
class CardReaderActivity : AppCompatActivity() {

    internal val action: CardReaderAction? by lazy {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<CardReaderAction>(ActionUtils.EXTRA_ACTION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torlatro_activity_card_reader)
        requireViewById<TextView>(R.id.torlatro_card_reader_message).setText(R.string.torlatro_attach_card_reader)
        requireViewById<Button>(R.id.torlatro_card_reader_cancel).setOnClickListener { cancel() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel()
    }

    private fun cancel() {
        val result: TorlatroResult = when (action) {
            is CardReaderAction.Refund -> RefundResult.Canceled()
            is CardReaderAction.Transaction -> RetrieveResult.Canceled()
            else -> CardPaymentResult.Canceled()
        }
        finish(result)
    }

    internal fun finish(result: TorlatroResult) {
        setResult(Activity.RESULT_OK, intent.putTorlatroResult(result))
        finish()
    }
}
