/*
 * Reads the entered PIN and submits it, then either runs the login callback or stores an error
 * message.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

/**
 * Creates the first owner with the entered PIN; on failure shows the PIN rules.
 */
internal suspend fun submitFirstOwnerSetup(
    vm: PosViewModel,
    onLoggedIn: () -> Unit,
    setupPinState: MutableState<String>,
    setupErrorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    val pin = setupPinState.value
    val ok = vm.setupFirstOwner(pin)
    // The message is set only when the call returns false, and success leaves the error state as
    // it was.
    if (ok) onLoggedIn() else setupErrorState.value =
        "PIN \u81f3\u5c11 4 \u4f4d\u3001\u6700\u591a 8 \u4f4d\uff0c\u4e14\u4e0d\u80fd\u7528\u65e7\u9ed8\u8ba4 PIN"
    // Busy is cleared on both outcomes, once the call has returned.
    busyState.value = false
}
