/*
 * Computes a report for one fixed shift by delegating to the repository each time it is invoked.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.ShiftReport

 class ActiveReportAction(
     private val repo: com.example.restaurantpos.data.PosRepository,
     private val shift: com.example.restaurantpos.data.DrawerShift,
 ) {
     suspend operator fun invoke(): ShiftReport =
        repo.calculateShiftReport(shift)
 
}
