/*
 * Removes one timecards row by ID, passing the ID as a string argument and reporting whether any
 * row matched.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes a time card by its row ID. Returns true if a row was removed. */
suspend fun PosRepository.deleteTimecard(id: Long): Boolean = withContext(Dispatchers.IO) {
    val n = wdb.delete("timecards", "id = ?", arrayOf(id.toString()))
    n > 0
}
