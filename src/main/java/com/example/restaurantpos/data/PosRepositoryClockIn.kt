/*
 * Starts a new timecard for a user. Any card still active is closed first at the new clock-in
 * time, so each user keeps at most one open card. A clock_out of 0 marks the new card as open.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.doClockIn(userId: String, userName: String, clockInTime: Long, notes: String? = null): Timecard {
        getActiveTimecard(userId)?.let { clockOut(it.id, clockOutTime = clockInTime) }
        val values = ContentValues().apply { put("user_id", userId); put("user_name", userName); put("clock_in", clockInTime); put("clock_out", 0L); put("notes", notes.orEmpty()) }
        val id = wdb.insert("timecards", null, values)
        return Timecard(id, userId, userName, clockInTime, 0L, notes.orEmpty())
    }
