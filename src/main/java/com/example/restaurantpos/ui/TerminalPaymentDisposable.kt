package com.example.restaurantpos.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.net.TerminalTransactionResponse

private class TerminalPaymentDisposable(
    private val responseDelegate: MutableState<TerminalTransactionResponse?>,
) : DisposableEffectResult {
    // Unless the terminal approved the payment, the customer display returns to ordering.
    override fun dispose() {
        if (responseDelegate.value?.approved == true) return
        CustomerDisplayHub.update(CustomerDisplayHub.current().copy(mode = CustomerDisplayMode.ORDERING))
    }
}
