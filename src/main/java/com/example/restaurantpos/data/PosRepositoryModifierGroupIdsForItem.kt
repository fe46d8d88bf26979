/*
 * Lists the modifier group ids linked to a menu item, ordered by group name; links to missing
 * groups are dropped by the join, and no links give an empty list.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getModifierGroupIdsForItem(itemId: String): List<String> = withContext(Dispatchers.IO) {
    val groupIds = mutableListOf<String>()
    val c = db.rawQuery(
        "SELECT mg.id FROM menu_modifiers mm JOIN modifier_groups mg ON mg.id = mm.group_id WHERE mm.item_id = ? ORDER BY mg.name",
        arrayOf(itemId)
    )
    while (c.moveToNext()) groupIds.add(c.getString(0))
    c.close()
    groupIds
}
