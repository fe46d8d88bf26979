/*
 * Holds the parsed import: items to save, new and updated ids, images and modifier data by id, and
 * counts for reporting.
 */
package com.example.restaurantpos.data

data class MenuImportPlan(
    val items: List<MenuItem>,
    val newIds: List<String>,
    val updatedIds: List<String>,
    val images: Map<String, ByteArray>,
    val dropped: Int,
    val imagesFailed: Int,
    val categories: Int,
    val modifierGroups: List<ModifierGroup> = emptyList(),
    val modifierOptions: List<ModifierOption> = emptyList(),
    val itemModifierLinks: Map<String, List<String>> = emptyMap(),
)
