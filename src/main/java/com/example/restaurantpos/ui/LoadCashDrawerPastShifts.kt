package com.example.restaurantpos.ui

import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.PosRepository

/**
 * Closed past shifts for the Past-shifts list in the cash-drawer dialog.
 */
suspend fun loadCashDrawerPastShifts(repo: PosRepository): List<DrawerShift> =
    repo.getClosedShifts(30)
