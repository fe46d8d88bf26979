/*
 * Saves a timecard by updating the row with its id when that id is positive, and otherwise
 * inserting a new row; returns whether a row was written.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Save (insert or update) a timecard entry. */
suspend fun PosRepository.saveTimecard(timecard: Timecard): Boolean {
        val cv = ContentValues().apply {
            put("user_id", timecard.userId); put("user_name", timecard.userName)
            put("clock_in", timecard.clockIn); put("clock_out", timecard.clockOut); put("notes", timecard.notes)
        }
        // An update that matches no id returns false and does not fall back to an insert.
        return if (timecard.id > 0) wdb.update("timecards", cv, "id = ?", arrayOf(timecard.id.toString())) > 0
        else wdb.insert("timecards", null, cv) > 0
    }
