package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * The card readers screen: the paired readers, and pairing of a new one.
 */
class CardReadersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torlatro_activity_card_reader)
        requireViewById<TextView>(R.id.torlatro_card_reader_message).setText(R.string.torlatro_no_paired_readers)
        requireViewById<Button>(R.id.torlatro_card_reader_cancel).setOnClickListener { finish() }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, CardReadersActivity::class.java)
    }
}
