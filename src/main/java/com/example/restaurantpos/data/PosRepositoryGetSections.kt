/*
 * Returns all section names, ordered by ord and then alphabetically among equal ord values.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getSections(): List<String> {
    val result = mutableListOf<String>()
    val c = db.rawQuery("SELECT name FROM sections ORDER BY ord, name", null)
    while (c.moveToNext()) {
        val name = c.getString(0)
        result.add(name)
    }
    c.close()
    return result
}
