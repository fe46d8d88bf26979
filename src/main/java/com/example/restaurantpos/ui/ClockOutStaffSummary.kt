/*
 * Clocks out the summary's user with a fixed note, then shows a toast naming that user.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import com.example.restaurantpos.data.StaffTimecardSummary

internal suspend fun clockOutStaffSummary(
    model: PosViewModel,
    summary: StaffTimecardSummary,
    context: Context,
) {
    // No result is checked here, so the toast appears whenever this call returns without throwing.
    model.clockOutUser(summary.userId, "Manager clock-out")
    Toast.makeText(context, "${summary.userName}: ${tr("Clocked out successfully")}", Toast.LENGTH_SHORT).show()
}
