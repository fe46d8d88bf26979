/*
 * Reads every category name on the IO dispatcher, ordered by the ord column and then
 * alphabetically by name.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getCategories(): List<String> = withContext(Dispatchers.IO) {
    buildList {
        val c = db.rawQuery("SELECT name FROM categories ORDER BY ord, name", null)
        while (c.moveToNext()) add(c.getString(0))
        c.close()
    }
}
