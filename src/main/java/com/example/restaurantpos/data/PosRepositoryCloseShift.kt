/*
 * Closes the current drawer shift. It stamps the close time, builds the report with the counted
 * cash, and writes the closing fields to the drawer_shifts row whose id is shiftId. It returns the
 * report carrying the updated shift and throws when no shift is current.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.doCloseShift(actualCash: Double, closedBy: String, notes: String? = null, shiftId: Long): ShiftReport {
        val shift = getCurrentShift() ?: error("No active shift to close")
        val closedAt = System.currentTimeMillis()
        val finalised = shift.copy(closedAt = closedAt)
        // Passing the counted cash as an override makes the expected cash and variance reflect
        // this close rather than the stored value.
        val report = calculateShiftReport(finalised, actualCashOverride = actualCash)

        val values = ContentValues().apply {
            put("closed_at", closedAt); put("closed_by", closedBy); put("actual_cash", Money.toCents(actualCash)); put("expected_cash", Money.toCents(report.expectedCash)); put("notes", notes); put("status", "closed")
        }
        wdb.update("drawer_shifts", values, "id = ?", arrayOf(shiftId.toString()))
        val updatedShift = shift.copy(closedAt = closedAt, closedBy = closedBy, actualCash = actualCash, expectedCash = report.expectedCash, notes = notes.orEmpty(), status = "closed")
        return report.copy(shift = updatedShift, actualCash = actualCash, difference = actualCash - report.expectedCash)
    }
