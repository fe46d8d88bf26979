/*
 * Records one staff shift and measures its length, counting an open shift up to the supplied now.
 */
package com.example.restaurantpos.data

/** Staff clock-in / clock-out ("来了 / 走了"). clockOut <= 0 means still on shift. */
data class Timecard(
    val id: Long = 0,
    val userId: String,
    val userName: String = "",
    val clockIn: Long,
    val clockOut: Long = 0,
    val notes: String = ""
) {
    val isActive: Boolean get() = clockOut <= 0
    fun durationMs(now: Long = System.currentTimeMillis()): Long =
        ((if (clockOut > 0) clockOut else now) - clockIn).coerceAtLeast(0L)
    fun durationHours(now: Long = System.currentTimeMillis()) = durationMs(now) / 3_600_000.0
}
