package com.example.restaurantpos.data

import android.content.Context

/** Runs the heal sequence for an incident; launched from HealthMonitor.scheduleHeals. */
internal class HealSequenceJob(val incident: HealthIncident, val runbook: String, val appCtx: Context?) {
    suspend fun run() = HealthMonitor.healSequence(incident.id, runbook, appCtx!!)
}
