/*
 * Writes a menu item by id, replacing any conflicting row, once assertMoneyWritable passes. Price
 * is stored as integer cents through Money.toCents, and the flags are stored as 1 or 0.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

internal suspend fun PosRepository.upsertMenuItem(item: MenuItem): Long {
    assertMoneyWritable()
    val cv = ContentValues().apply {
        put("id", item.id)
        put("name", item.name)
        put("price", Money.toCents(item.price))
        put("category", item.category)
        put("available", if (item.available) 1 else 0)
        put("publish_online", if (item.publishOnline) 1 else 0)
        put("image", item.imagePath)
        put("color", item.color)
        put("barcode", item.barcode)
        put("stock", item.stock)
        put("low_stock", item.lowStock)
        put("description", item.description)
    }
    // insertWithOnConflict returns the new row id, or -1 if the write fails.
    return wdb.insertWithOnConflict("menu_items", null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
}
