/*
 * Sets a timecard's clock-out time and returns true when a row with that id was updated.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal fun PosRepository.doClockOut(timecardId: Long, clockOutTime: Long, notes: String? = null): Boolean {
        // Notes are written only when given, so existing notes survive a clock-out without notes.
        val values = ContentValues().apply { put("clock_out", clockOutTime); notes?.let { put("notes", it) } }
        return wdb.update("timecards", values, "id = ?", arrayOf(timecardId.toString())) > 0
    }
