/*
 * Maps the menu_items row matching a trimmed barcode to a MenuItem, reading columns by position in
 * the SELECT order.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up a menu item by its barcode. Returns null if the code is empty
 * or there is no match.
 */
suspend fun PosRepository.findItemByBarcode(code: String): MenuItem? = withContext(Dispatchers.IO) {
    val normalized = code.trim()
    // A blank scan returns null without querying, so it never matches a row whose stored barcode
    // is empty.
    if (normalized.isEmpty()) return@withContext null
    // Empty image and color become null, while null barcode and description become empty strings;
    // if several rows share a barcode, the first one returned is used.
    db.rawQuery(
        "SELECT id, name, price, category, available, image, color, barcode, " +
                "stock, low_stock, publish_online, description FROM menu_items WHERE barcode = ?",
        arrayOf(normalized)
    ).use { c ->
        if (!c.moveToFirst()) null
        else MenuItem(
            id = c.getString(0),
            name = c.getString(1),
            price = money(c, 2),
            category = c.getString(3),
            available = c.getInt(4) == 1,
            image = c.getString(5)?.ifEmpty { null },
            color = c.getString(6)?.ifEmpty { null },
            barcode = c.getString(7) ?: "",
            stock = c.getInt(8),
            lowStock = c.getInt(9),
            publishOnline = c.getInt(10) == 1,
            description = c.getString(11) ?: "",
        )
    }
}
