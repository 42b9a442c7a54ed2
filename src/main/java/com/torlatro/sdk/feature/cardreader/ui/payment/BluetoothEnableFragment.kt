/*
 * Shows a screen asking the user to turn Bluetooth on when the payment view model reports the
 * BluetoothDisabled state. onCreate holds back the enter transition, and onViewCreated binds the
 * lateinit views and sends Cancel from the toolbar. onBluetoothDisabled then fills those views,
 * announces the title, points the button at the system enable request and releases the transition.
 * Because the views are lateinit, onBluetoothDisabled must run after onViewCreated, or reading a
 * view throws UninitializedPropertyAccessException.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.torlatro.sdk.R
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import java.util.concurrent.TimeUnit

internal class BluetoothEnableFragment : PaymentFragment() {
    private lateinit var background: ImageView
    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var button: Button
    private lateinit var toolbar: Toolbar

    /**
     * The companion is itself a no-argument function, so passing BluetoothEnableFragment where a
     * () -> BluetoothEnableFragment is expected builds a new fragment on each invoke.
     */
    companion object Factory : () -> BluetoothEnableFragment {
        override fun invoke() = BluetoothEnableFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter animation until onBluetoothDisabled fills the content, or for at most
        // one second if that state never arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.requirements_fragment_rationale, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.requirements_rationale_title)
        description = view.findViewById(R.id.requirements_rationale_sub_title)
        image = view.findViewById(R.id.requirements_rationale_reader_image)
        button = view.findViewById(R.id.requirements_rationale_button)
        background = view.findViewById(R.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(R.id.toolbar)

        // Back navigation goes to the view model as Cancel instead of popping the fragment here.
        toolbar.setNavigationOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
    }

    override fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {
        @DrawableRes val imageId: Int = R.drawable.requirement_bluetooth_icon
        @StringRes val titleId: Int = R.string.permission_bluetooth_rationale_turn_on_title

        @StringRes val descriptionId = R.string.permission_bluetooth_rationale_turn_on_description

        image.setVisibility(View.VISIBLE)
        image.setImageResource(imageId)
        // The title is also announced through the accessibility service so screen readers speak
        // it; if the service is not an AccessibilityManager, the safe cast gives null and no
        // announcement is made.
        title.setText(titleId)
        (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.announceText(
            getString(titleId)
        )
        description.setText(descriptionId)
        button.setText(android.R.string.ok)
        button.setOnClickListener { request() }

        // Ends the postponement from onCreate now that every view holds its content.
        startPostponedEnterTransition()
    }

    // Asks the system to turn Bluetooth on
    private fun request() {
        // The request code 1003 comes back with the activity result for this fragment.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003)
    }
}
