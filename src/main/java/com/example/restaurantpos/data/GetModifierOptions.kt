/*
 * Lists the options of one modifier group, sorted by name, on the IO dispatcher.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getModifierOptions(groupId: String): List<ModifierOption> = withContext(Dispatchers.IO) {
    val out = mutableListOf<ModifierOption>()
    val c = db.rawQuery(
        "SELECT id, group_id, name, price_delta FROM modifier_options WHERE group_id = ? ORDER BY name",
        arrayOf(groupId)
    )
    // price_delta at column 3 is read through money rather than a raw getter, while the other
    // three columns are read as strings.
    while (c.moveToNext()) out.add(ModifierOption(c.getString(0), c.getString(1), c.getString(2), money(c, 3)))
    c.close()
    out
}
