/*
 * Deletes a menu item and its modifier links; the result counts only the removed links.
 */
package com.example.restaurantpos.data

/** [PosRepository.deleteMenuItem] implementation. */
internal suspend fun PosRepository.deleteMenuItemBlock(id: String): Int {
    wdb.delete("menu_items", "id = ?", arrayOf(id))
    return wdb.delete("menu_modifiers", "item_id = ?", arrayOf(id))
}
