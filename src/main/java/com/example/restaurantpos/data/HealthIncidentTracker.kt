/*
 * Turns successive polls of health signals into open and resolved incidents, keeping per-key
 * streak counters across calls to feed. Each signal raises its key's bad or good streak, and
 * crossing a threshold opens or closes the incident held in openByKey, which is also kept in the
 * all history. A key missing from a poll leaves its counters untouched. Calls must arrive in poll
 * order, because the streaks assume the feeds are consecutive.
 */
package com.example.restaurantpos.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure incident state machine. The clock and thresholds are passed in, so it runs without
 * Android or the system time. `feed` returns human-readable transition events for the caller.
 *
 * Hysteresis: `badStreakToOpen` consecutive CRIT polls open an incident for a key,
 * `goodStreakToClose` consecutive non-CRIT polls resolve it (no flapping).
 */
class HealthIncidentTracker(
    private val badStreakToOpen: Int = 2,
    private val goodStreakToClose: Int = 2
) {
    /**
     * Consecutive CRIT count per key; any non-CRIT level, including WARN and UNKNOWN, resets it to
     * zero.
     */
    private val badStreaks: MutableMap<String, Int> = mutableMapOf()
    private val goodStreaks: MutableMap<String, Int> = mutableMapOf()
    private val openByKey: MutableMap<String, HealthIncident> = mutableMapOf()
    private val all: MutableList<HealthIncident> = mutableListOf()

    val incidents: List<HealthIncident> get() = all.toList().asReversed().take(50)   // newest first, 50 cap

    /** Processes the signals of one poll. Returns human-readable transition events. */
    fun feed(signals: List<HealthSignal>, nowMs: Long): List<String> {
        val events = mutableListOf<String>()
        for (s in signals) {
            if (s.level == HealthLevel.CRIT) {
                goodStreaks[s.key] = 0
                badStreaks[s.key] = (badStreaks[s.key] ?: 0) + 1
                // With the default of two, the sequence CRIT, CRIT opens the incident on the
                // second poll, and later CRITs only refresh its detail.
                if ((badStreaks[s.key] ?: 0) >= badStreakToOpen && openByKey[s.key] == null) {
                    // The date is formatted in the JVM default time zone, so the id carries the
                    // key plus the local day the incident opened, and a "#n" suffix from the
                    // second incident of that key on the same day.
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMs))
                    val base = "${s.key}@$date"
                    val sameDay = all.count { it.signalKey == s.key && it.id.startsWith(base) }
                    val id = if (sameDay == 0) base else "$base#${sameDay + 1}"
                    val inc = HealthIncident(id = id, signalKey = s.key, openedAtMs = nowMs, detail = s.detail)
                    openByKey[s.key] = inc
                    all.add(inc)
                    events += "incident opened ${inc.id}: ${s.detail}"
                } else {
                    openByKey[s.key]?.detail = s.detail
                }
            } else {
                badStreaks[s.key] = 0
                val open = openByKey[s.key]
                if (open != null) {
                    // Good polls are counted only while an incident is open, and a CRIT in between
                    // sets the count back to zero, so OK, CRIT, OK leaves it at one.
                    val next = (goodStreaks[s.key] ?: 0) + 1
                    goodStreaks[s.key] = next
                    if (next >= goodStreakToClose) {
                        open.resolvedAtMs = nowMs
                        openByKey.remove(s.key)
                        goodStreaks[s.key] = 0
                        events += "incident resolved ${open.id}"
                    }
                }
            }
        }
        return events
    }
}
