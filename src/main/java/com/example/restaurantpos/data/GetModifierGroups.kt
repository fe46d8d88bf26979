/*
 * Loads every modifier group on the IO dispatcher, mapping each row of modifier_groups to a
 * ModifierGroup sorted by name.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** All modifier groups, ordered by name. */
suspend fun PosRepository.getModifierGroups(): List<ModifierGroup> = withContext(Dispatchers.IO) {
    val out = mutableListOf<ModifierGroup>()
    val c = db.rawQuery(
        "SELECT id, name, min_select, max_select, required FROM modifier_groups ORDER BY name", null
    )
    // Columns are read by position in SELECT order, and required is true only for a stored 1, so a
    // stored 2 reads as false.
    while (c.moveToNext()) {
        out.add(
            ModifierGroup(
                c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4) == 1
            )
        )
    }
    c.close()
    out
}
