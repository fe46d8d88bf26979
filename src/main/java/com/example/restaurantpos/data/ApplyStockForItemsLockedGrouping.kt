/*
 * Groups order items by menuItemId, supplying Kotlin's Grouping with its source iterator and key
 * function for later aggregation.
 */
package com.example.restaurantpos.data

/** Groups order items by their menu item id. */
class ApplyStockForItemsLockedGrouping(
    private val source: Iterable<OrderItem>
) : Grouping<OrderItem, Any?> {

    override fun sourceIterator(): Iterator<OrderItem> {
        return source.iterator()
    }

    override fun keyOf(element: OrderItem): Any? {
        return element.menuItemId
    }
}
