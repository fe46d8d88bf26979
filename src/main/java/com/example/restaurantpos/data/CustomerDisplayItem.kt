/*
 * Holds one line item for the customer-facing display and converts it to and from a JSONObject.
 * toJson and fromJson use the same keys, so a serialized item reads back field by field.
 */
package com.example.restaurantpos.data

import org.json.JSONArray
import org.json.JSONObject

data class CustomerDisplayItem(
    val name: String,
    val quantity: Int,
    val unitPriceCents: Long,
    val totalPriceCents: Long,
    val formattedPrice: String,
    val modifiers: List<String> = emptyList(),
    val note: String = "",
    val seatNumber: Int = 0
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("quantity", quantity)
        put("unitPriceCents", unitPriceCents)
        put("totalPriceCents", totalPriceCents)
        put("formattedPrice", formattedPrice)
        // Modifiers are written as a JSON array, which fromJson reads back element by element.
        put("modifiers", JSONArray(modifiers))
        put("note", note)
        put("seatNumber", seatNumber)
    }

    companion object {
        fun fromJson(json: JSONObject): CustomerDisplayItem {
            val modifiers = mutableListOf<String>()
            // A missing or non-array "modifiers" value leaves the list empty instead of throwing.
            val arr = json.optJSONArray("modifiers")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    modifiers.add(arr.optString(i))
                }
            }
            // Absent keys fall back to defaults, so partial JSON still yields an item: quantity 1,
            // prices 0, seat 0.
            return CustomerDisplayItem(
                name = json.optString("name", ""),
                quantity = json.optInt("quantity", 1),
                unitPriceCents = json.optLong("unitPriceCents", 0),
                totalPriceCents = json.optLong("totalPriceCents", 0),
                formattedPrice = json.optString("formattedPrice", "$0.00"),
                modifiers = modifiers,
                note = json.optString("note", ""),
                seatNumber = json.optInt("seatNumber", 0)
            )
        }
    }
}
