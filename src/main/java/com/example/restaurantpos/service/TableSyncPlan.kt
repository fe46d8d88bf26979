package com.example.restaurantpos.service

/**
 * Planned table changes, keyed by name: tables to add, tables to edit, names to delete, and names
 * whose deletion is blocked.
 */
data class TableSyncPlan(
    val adds: List<TableSpec>,
    val edits: List<TableSpec>,
    val deletes: List<String>, // names to remove
    val keptBlocked: List<String>,
)
