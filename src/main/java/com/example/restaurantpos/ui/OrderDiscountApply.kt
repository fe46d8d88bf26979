/*
 * Sends the coupon code read from codeState through applyCoupon, then either stores the
 * returned error through errorState or calls onDismiss.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal class OrderDiscountApply(
    private val applyCoupon: suspend (String) -> String?,
    private val onDismiss: () -> Unit,
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String>,
) {
    /**
     * This must run in a coroutine, and onDismiss is called only when applyCoupon returns null.
     */
    suspend fun submit() {
        // A non-null result is the error message for the entered code.
        val err = applyCoupon(orderDiscountCode(codeState))
        if (err != null) {
            setOrderDiscountError(errorState, err)
        } else {
            onDismiss()
        }
    }
}

private fun orderDiscountCode(codeState: MutableState<String>): String = codeState.value

private fun setOrderDiscountError(errorState: MutableState<String>, err: String) { errorState.value = err }
