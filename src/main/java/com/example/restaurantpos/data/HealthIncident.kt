/*
 * Holds one critical-health episode for a signal key; it stays open while resolvedAtMs is null and
 * is changed in place when it is resolved.
 */
package com.example.restaurantpos.data

/**
 * A period during which a health signal stayed critical.
 *
 * `signalKey` groups incidents by condition so separate episodes don't smear together.
 * An incident is open until `resolvedAtMs` is set.
 */
data class HealthIncident(
    val id: String,
    val signalKey: String,
    val openedAtMs: Long,
    var resolvedAtMs: Long? = null,
    var detail: String = ""
) {
    val isOpen: Boolean get() = resolvedAtMs == null
}
