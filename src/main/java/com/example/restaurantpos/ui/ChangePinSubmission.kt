/*
 * Changes the given user's PIN to the entered value through the view model, and dismisses on
 * success or otherwise shows an error.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.User

suspend fun submitPinChange(
    vm: PosViewModel,
    user: User,
    onDismiss: () -> Unit,
    pinState: MutableState<String>,
    errorState: MutableState<String>,
) {
    val ok = vm.changeUserPin(user.username, pinState.value)
    if (ok) onDismiss() else errorState.value = "PIN already in use by another user"
}
