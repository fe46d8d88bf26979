/*
 * One item's all-day kitchen totals within a course: cooking, held and allergy counts, seats,
 * modifiers and per-table portions.
 */
package com.example.restaurantpos.data

data class AllDayItemSummary(
    val itemName: String,
    val course: Int,
    val totalQty: Int,
    val cookingQty: Int,
    val heldQty: Int,
    val allergyQty: Int,
    val seats: List<Int>,
    val allergies: List<String>,
    val modifiers: List<String>,
    val tables: List<AllDayTablePortion>,
)
