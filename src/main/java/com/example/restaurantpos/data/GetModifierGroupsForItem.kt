/*
 * Resolves a menu item's modifier group ids, then loads each group with its own single-row query
 * on the IO dispatcher.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Modifier groups attached to a menu item; ids without a matching group are skipped. */
suspend fun PosRepository.getModifierGroupsForItem(itemId: String): List<ModifierGroup> = withContext(Dispatchers.IO) {
    // mapNotNull drops ids whose lookup finds no row, so the result keeps the id order but may be
    // shorter than the id list.
    getModifierGroupIdsForItem(itemId).mapNotNull { gid ->
        val c = db.rawQuery(
            "SELECT id, name, min_select, max_select, required FROM modifier_groups WHERE id = ?",
            arrayOf(gid)
        )
        val g = if (c.moveToFirst()) ModifierGroup(
            c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4) == 1
        ) else null
        c.close()
        g
    }
}
