/*
 * Lists every table as a RestaurantTable, sorted within each section.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getTables(): List<RestaurantTable> {
    val result = mutableListOf<RestaurantTable>()
    // CAST puts numeric names in number order (2 before 10). Non-numeric names cast to 0 and then
    // sort as text.
    val c = db.rawQuery(
        "SELECT name, seats, status, section FROM tables ORDER BY section, CAST(name AS INTEGER), name", null
    )
    while (c.moveToNext()) {
        val name = c.getString(0)
        val seats = c.getInt(1)
        val status = c.getString(2)
        // A null section becomes Ungrouped.
        val section = c.getString(3) ?: "Ungrouped"
        result.add(RestaurantTable(name, seats, status, section))
    }
    c.close()
    return result
}
