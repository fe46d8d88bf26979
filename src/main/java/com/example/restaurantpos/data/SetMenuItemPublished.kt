/*
 * Writes publish_online as 1 or 0 for the menu item with the given id.
 */
package com.example.restaurantpos.data

/** Flip the online-menu visibility flag. */
suspend fun PosRepository.setMenuItemPublished(id: String, publishOnline: Boolean) {
        db.execSQL("UPDATE menu_items SET publish_online = ? WHERE id = ?",
            arrayOf<Any>(if (publishOnline) 1 else 0, id))
    }
