/*
 * One table's portion of an item. allergyQty counts the whole qty once any allergy is listed, so
 * qty 3 with one allergy gives 3, and with none gives 0.
 */
package com.example.restaurantpos.data

data class AllDayTablePortion(
    val table: String,
    val qty: Int,
    val held: Boolean = false,
    val seat: Int = 0,
    // listado de alergias para esta porción (si aplica).
    val allergies: List<String> = emptyList(),
    // modificadores (sin cebolla + extra queso, etc.).
    val modifiers: List<String> = emptyList(),
) {
    // porciones con alergias cuentan en el subtotal de alergias del item.
    val allergyQty: Int get() = if (allergies.isEmpty()) 0 else qty
}
