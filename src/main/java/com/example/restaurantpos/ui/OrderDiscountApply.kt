/*
 * Sends the coupon code read from codeDelegate through applyCoupon, then either stores the
 * returned error through errorDelegate or calls onDismiss.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal class OrderDiscountApply(
    private val applyCoupon: suspend (String) -> String?,
    private val onDismiss: () -> Unit,
    private val codeDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
) {
    /**
     * This must run in a coroutine, and onDismiss is called only when applyCoupon returns null.
     */
    suspend fun submit() {
        // A non-null result is the error message for the entered code.
        val err = applyCoupon(orderDiscountCode(codeDelegate))
        if (err != null) {
            setOrderDiscountError(errorDelegate, err)
        } else {
            onDismiss()
        }
    }
}

private fun orderDiscountCode(codeDelegate: MutableState<String>): String = codeDelegate.value

private fun setOrderDiscountError(errorDelegate: MutableState<String>, err: String) { errorDelegate.value = err }
