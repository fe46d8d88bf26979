/*
 * Defines the fixed reason labels for a void, refund or comp as display strings, plus an ordered
 * list of them all.
 */
package com.example.restaurantpos.data

object VoidReasons {
    const val CUSTOMER_CHANGED_MIND = "Customer Changed Mind"
    const val KITCHEN_ERROR = "Kitchen / Bar Error"
    const val ORDER_ERROR = "Order Entered in Error"
    const val DROPPED_SPILLED = "Dropped / Spilled"
    const val FOOD_QUALITY = "Food Quality / Return"
    const val CUSTOMER_WALKED_OUT = "Customer Walked Out"
    const val ITEM_OUT_OF_STOCK = "Item 86'd / Out of Stock"
    const val OTHER = "Other"

    /**
     * Keeps declaration order with OTHER last; a new constant is included only if it is also added
     * here.
     */
    val ALL = listOf(
        CUSTOMER_CHANGED_MIND,
        KITCHEN_ERROR,
        ORDER_ERROR,
        DROPPED_SPILLED,
        FOOD_QUALITY,
        CUSTOMER_WALKED_OUT,
        ITEM_OUT_OF_STOCK,
        OTHER
    )
}
