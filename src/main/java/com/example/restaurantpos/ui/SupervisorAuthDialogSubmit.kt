/*
 * Checks a supervisor PIN through onAuthorize and clears the checking flag on both outcomes. It
 * then runs onAuthorized or sets a translated error message.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

internal suspend fun submitSupervisorPin(
    onAuthorize: suspend (String) -> Boolean,
    onAuthorized: () -> Unit,
    pin: String,
    checking: MutableState<Boolean>,
    error: MutableState<String>
) {
    if (onAuthorize(pin)) {
        checking.value = false
        onAuthorized()
    } else {
        checking.value = false
        error.value = tr("Invalid PIN or account locked")
    }
}
