/*
 * Converts an auto-logout setting from minutes to milliseconds, labels it for display, and checks
 * whether enough idle time has passed.
 */
package com.example.restaurantpos.ui

/**
 * Negative input is clamped to 0, and 15 gives 900000.
 */
fun idleLogoutMs(minutes: Int): Long = minutes.coerceAtLeast(0) * 60_000L

fun autoLogoutLabel(minutes: Int): String = when (minutes) {
    0 -> "Off"
    1 -> "1 minute"
    5 -> "5 minutes"
    15 -> "15 minutes"
    30 -> "30 minutes"
    else -> "$minutes minutes"
}

fun idleLogoutDue(
    lastInteractionMs: Long,
    nowMs: Long,
    idleMs: Long,
): Boolean = nowMs - lastInteractionMs >= idleMs
