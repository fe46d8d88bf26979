/*
 * Holds the display labels for order types and maps each label to an emoji.
 */
package com.example.restaurantpos.data

object OrderTypes {
    const val DINE_IN = "Dine In"
    const val TAKE_OUT = "To Go"
    const val DELIVERY = "Delivery"
    /**
     * TO_GO equals TAKE_OUT, so the list below names each label once.
     */
    const val TO_GO = TAKE_OUT

    val all = listOf(DINE_IN, TAKE_OUT, DELIVERY)

    fun emoji(type: String) = when(type) {
        DINE_IN   -> "🍽️"
        TO_GO -> "🥡"
        DELIVERY  -> "🛵"
        else      -> "🧾"
    }
}
