/*
 * Replaces an item's modifier mappings by deleting all of its menu_modifiers rows, then inserting
 * one row per group id in list order; an empty list just clears them.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

/** Attach [groupIds] (in display order) to a menu item, replacing previous mappings. */
suspend fun PosRepository.setItemModifierGroups(itemId: String, groupIds: List<String>) {
        wdb.delete("menu_modifiers", "item_id = ?", arrayOf(itemId))
        groupIds.forEach { gid ->
            wdb.insert("menu_modifiers", null, ContentValues().apply {
                put("item_id", itemId); put("group_id", gid)
            })
        }
    }
