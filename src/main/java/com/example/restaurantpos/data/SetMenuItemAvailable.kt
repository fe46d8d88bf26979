package com.example.restaurantpos.data

import android.content.ContentValues

/** Toggle an item's availability flag. Returns rows updated. */
suspend fun PosRepository.setMenuItemAvailable(id: String, available: Boolean): Int =
        db.update("menu_items", ContentValues().apply { put("available", if (available) 1 else 0) },
            "id = ?", arrayOf(id))
