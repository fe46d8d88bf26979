/*
 * Records a completed timecard for a user that ends now and starts the given number of hours
 * earlier, then closes the add dialog.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User

internal suspend fun saveManualTimecard(
    hours: Double,
    model: PosViewModel,
    user: User,
    manualNotes: MutableState<String>,
    showAddDialog: MutableState<Boolean>,
) {
    val now = System.currentTimeMillis()
    // Hours become milliseconds, with the fraction below a millisecond dropped; for example, 1.5
    // hours sets clock-in 5,400,000 ms before now.
    val clockIn = now - (hours * 3600.0 * 1000.0).toLong()

    model.saveTimecard(
        Timecard(
            userId = user.username,
            userName = user.displayName.ifBlank { user.username },
            clockIn = clockIn,
            clockOut = now,
            notes = manualNotes.value,
        ),
    )
    showAddDialog.value = false
}
