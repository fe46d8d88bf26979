/*
 * Opens a drawer shift through the view model with a starting float and notes, then hides the
 * open-shift dialog.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

 class OpenShiftAction(
     private val vm: PosViewModel,
     private val floatAmt: Double,
     private val notes: String,
     private val showOpenShiftDialog: MutableState<Boolean>,
 ) {
     suspend operator fun invoke() {
        vm.openShift(floatAmt, notes)
        showOpenShiftDialog.value = false
    }
 }
