/*
 * Deletes a category after moving its menu items to another category, and returns whether a
 * category row was removed; when items exist but no target is given, it returns false and changes
 * nothing.
 */
package com.example.restaurantpos.data

/** [PosRepository.deleteCategory] implementation. */
internal suspend fun PosRepository.deleteCategoryBlock(name: String, moveItemsTo: String?): Boolean {
    val itemCount = countMenuItemsInCategory(name)
    val target = moveItemsTo?.trim()
    // moveItemsTo is trimmed first, so a whitespace-only target counts as missing.
    if (itemCount > 0 && (target.isNullOrBlank())) return false

    db.beginTransaction()
    try {
        if (itemCount > 0) {
            db.execSQL("UPDATE menu_items SET category = ? WHERE category = ?", arrayOf(target, name))
        }
        val removed = db.delete("categories", "name = ?", arrayOf(name)) > 0
        db.setTransactionSuccessful()
        return removed
    } finally {
        db.endTransaction()
    }
}
