/*
 * Records a paid-out cash movement against the current shift's id, then closes its dialog.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

 class PaidOutAction(
     private val vm: PosViewModel,
     private val amt: Double,
     private val reason: String,
     private val currentShift: State<com.example.restaurantpos.data.DrawerShift?>,
     private val showPaidOutDialog: MutableState<Boolean>,
 ) {
     suspend operator fun invoke() {
        vm.recordDrawerTransaction(currentShift.value!!.id, "PAID_OUT", amt, reason)
        // The dialog is hidden only after recording returns, so an exception leaves it open.
        showPaidOutDialog.value = false
    }
 }
