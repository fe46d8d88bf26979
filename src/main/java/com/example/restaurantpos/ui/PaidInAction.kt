/*
 * Records a paid-in cash movement against the current shift's id, then closes its dialog.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

 class PaidInAction(
     private val vm: PosViewModel,
     private val amt: Double,
     private val reason: String,
     private val currentShift: State<com.example.restaurantpos.data.DrawerShift?>,
     private val showPaidInDialog: MutableState<Boolean>,
 ) {
     suspend operator fun invoke() {
        // Requires an open shift, so currentShift must hold a value when invoked.
        vm.recordDrawerTransaction(currentShift.value!!.id, "PAID_IN", amt, reason)
        showPaidInDialog.value = false
    }
 }
