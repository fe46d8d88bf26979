/*
 * Submits the add-user dialog's current field values through the view model, and either closes the
 * dialog or sets its error text.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.Role

suspend fun submitAddUser(
    vm: PosViewModel,
    onDismiss: () -> Unit,
    usernameState: MutableState<String>,
    pinState: MutableState<String>,
    roleState: MutableState<Role>,
    displayState: MutableState<String>,
    errorState: MutableState<String>,
) {
    val ok = vm.addUser(usernameState.value, pinState.value, roleState.value, displayState.value)
    // On a false result onDismiss is skipped, so the dialog stays open with its fields intact for
    // a retry.
    if (ok) onDismiss() else errorState.value = "Username or PIN already in use"
}
