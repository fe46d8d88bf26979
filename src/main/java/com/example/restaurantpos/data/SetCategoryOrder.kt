/*
 * Writes each category's zero-based list position into ord in one transaction, so [Drinks, Mains]
 * gives Drinks 0 and Mains 1; names absent from the list keep their old ord.
 */
package com.example.restaurantpos.data

/** Reorder categories: [ordered] is the full category-name list in its new order. */
suspend fun PosRepository.setCategoryOrder(ordered: List<String>) {
        db.beginTransaction()
        try {
            ordered.forEachIndexed { i, name ->
                db.execSQL("UPDATE categories SET ord = ? WHERE name = ?", arrayOf(i, name))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
