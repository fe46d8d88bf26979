/*
 * Returns only the available items of one category, ordered by name; an unknown category gives an
 * empty list.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getMenuByCategory(category: String): List<MenuItem> = withContext(Dispatchers.IO) {
    val list = mutableListOf<MenuItem>()
    // Columns are in the same order as in getMenu, so the MenuItem mapping below matches it
    // position for position and both must change together.
    val c = db.rawQuery("SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items WHERE category = ? AND available = 1 ORDER BY name", arrayOf(category))
    while (c.moveToNext()) list.add(
        MenuItem(
            c.getString(0), c.getString(1), c.money(2), c.getString(3), c.getInt(4) == 1,
            c.getString(5)?.takeIf { it.isNotEmpty() }, c.getString(6)?.takeIf { it.isNotEmpty() },
            c.getString(7).orEmpty(), c.getInt(8), c.getInt(9), c.getInt(10) == 1, c.getString(11).orEmpty()
        )
    )
    c.close()
    list
}
