package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalsavel.ui.components.message.OttoMessageComponent

/** The views of [ConnectWithUsbInstructionsFragment] that its animation and help use. */
internal class ViewsContainer(
    val animationContainerConstraintLayout: ConstraintLayout,
    val readerImageView: ImageView,
    val usbCableImageView: ImageView,
    val approvedAnimImageView: ImageView,
    val pairingProgressIndicator: View,
    val pairingStatusTextView: TextView,
    val infoMessageComponent: OttoMessageComponent,
    val needMoreHelpButton: Button,
)
