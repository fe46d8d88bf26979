/*
 * Closes the current shift with the counted cash and notes, hides the blind-close dialog, then
 * publishes the returned report so that it can be shown.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

 class BlindCloseAction(
     private val vm: PosViewModel,
     private val actualCash: Double,
     private val notes: String,
     private val currentShift: State<com.example.restaurantpos.data.DrawerShift?>,
     private val showBlindCloseDialog: MutableState<Boolean>,
     private val shiftReportToShow: MutableState<com.example.restaurantpos.data.ShiftReport?>,
 ) {
     suspend operator fun invoke() {
        // Needs a non-null current shift when invoked.
        val report = vm.closeShift(currentShift.value!!.id, actualCash, notes)
        showBlindCloseDialog.value = false
        shiftReportToShow.value = report
    }
 }
