package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

/**
 * A step of the card payment screen: it follows the screen's [viewModel], set by the screen
 * that shows it, while its view exists, and sends it the merchant's intents.
 */
internal abstract class PaymentFragment : Fragment() {

    var viewModel: PaymentViewModel? = null

    private val observer = StateObserver<PaymentViewModel.State> { state ->
        if (view != null && state is PaymentViewModel.State.BluetoothDisabled) onBluetoothDisabled(state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel?.state?.addObserver(observer, EventsLoop.main)
    }

    override fun onDestroyView() {
        viewModel?.state?.removeObserver(observer)
        super.onDestroyView()
    }

    fun viewIntent(intent: PaymentViewModel.ViewIntent) {
        viewModel?.intent(intent)
    }

    open fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {}
}
