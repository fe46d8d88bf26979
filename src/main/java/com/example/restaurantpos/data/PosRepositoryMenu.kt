/*
 * Returns the full menu, unavailable items included, ordered by category and then by name.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------- Menu ----------
suspend fun PosRepository.getMenu(): List<MenuItem> = withContext(Dispatchers.IO) {
    val list = mutableListOf<MenuItem>()
    val c = db.rawQuery("SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items ORDER BY category, name", null)
    // Empty image and color strings become null, while a null barcode or description becomes an
    // empty string.
    while (c.moveToNext()) list.add(
        MenuItem(
            c.getString(0), c.getString(1), c.money(2), c.getString(3), c.getInt(4) == 1,
            c.getString(5)?.takeIf { it.isNotEmpty() }, c.getString(6)?.takeIf { it.isNotEmpty() },
            c.getString(7).orEmpty(), c.getInt(8), c.getInt(9), c.getInt(10) == 1, c.getString(11).orEmpty()
        )
    )
    c.close()
    // An empty menu_items table gives an empty list.
    list
}
