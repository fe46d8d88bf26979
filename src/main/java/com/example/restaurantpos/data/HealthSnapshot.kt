/*
 * Bundles one poll's signals and incidents with derived summaries.
 */
package com.example.restaurantpos.data

/** Result of one health check pass. */
data class HealthSnapshot(
    val checkedAtMs: Long = 0L,
    val signals: List<HealthSignal> = emptyList(),
    val incidents: List<HealthIncident> = emptyList()
) {
    /**
     * CRIT takes precedence over WARN, and WARN over OK; an empty signal list gives UNKNOWN, while
     * a lone UNKNOWN signal gives OK.
     */
    val worst: HealthLevel get() {
        if (signals.any { it.level == HealthLevel.CRIT }) return HealthLevel.CRIT
        if (signals.any { it.level == HealthLevel.WARN }) return HealthLevel.WARN
        return if (signals.isEmpty()) HealthLevel.UNKNOWN else HealthLevel.OK
    }
    val openIncidents: List<HealthIncident> get() = incidents.filter { it.isOpen }
}
